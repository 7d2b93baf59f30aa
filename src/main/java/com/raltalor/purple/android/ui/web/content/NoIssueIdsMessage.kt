/*
 * Supplies the failure text used when an open request lacks usable issue ids.
 */
package com.raltalor.purple.android.ui.web.content

internal object NoIssueIdsMessage : () -> String {
    override fun invoke(): String {
        return "No valid issueIds provided"
    }
}
