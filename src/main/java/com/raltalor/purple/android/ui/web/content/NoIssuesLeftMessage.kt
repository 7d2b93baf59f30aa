/*
 * Supplies the error log text used when filtering leaves no issues to open.
 */
package com.raltalor.purple.android.ui.web.content

internal object NoIssuesLeftMessage : () -> Any? {
    override fun invoke(): Any? {
        return "No issues left after filtering"
    }
}
