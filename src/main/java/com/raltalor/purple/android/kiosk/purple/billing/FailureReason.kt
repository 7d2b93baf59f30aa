/*
 * Why a billing call failed; carried by BillingException.
 */
package com.raltalor.purple.android.kiosk.purple.billing

enum class FailureReason {
    BILLING_UNAVAILABLE,
    VALIDATION_FAILED
}
