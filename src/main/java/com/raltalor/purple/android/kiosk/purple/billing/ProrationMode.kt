/*
 * Proration mode passed to subscribe; it has one value.
 */
package com.raltalor.purple.android.kiosk.purple.billing

enum class ProrationMode {
    IMMEDIATE_WITH_TIME_PRORATION
}
