/*
 * Both parts may be null, and toId returns null for either. @JvmStatic lets Java call the helpers
 * statically.
 */
package com.raltalor.purple.android.kiosk.purple.model

/**
 * Reference to an issue within a kiosk.
 */
data class IssueIds(val kioskId: String?, val issueId: String?) {

    companion object {
        @JvmStatic
        fun of(kioskId: String?, issueId: String?) = IssueIds(kioskId, issueId)

        @JvmStatic
        fun toId(ids: IssueIds?): String? = ids?.issueId
    }
}
