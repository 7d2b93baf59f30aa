/*
 * The smallest issue view, carrying only an id.
 */
package com.raltalor.purple.android.kiosk.purple.model

interface IssueSummary {
    val id: String
}
