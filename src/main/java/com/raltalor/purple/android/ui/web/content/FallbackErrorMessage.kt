/*
 * Builds, only when invoked, the warning logged when a remote issue fetch fails and local issues
 * are used.
 */
package com.raltalor.purple.android.ui.web.content

internal class FallbackErrorMessage(private val e: Exception) : () -> Any? {
    override fun invoke(): Any? {
        return "Error getting issue details, falling back to local issues only: ${e.message}"
    }
}
