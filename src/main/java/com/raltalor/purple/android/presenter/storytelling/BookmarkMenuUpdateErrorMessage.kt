/*
 * Builds, when invoked, a message for a failed bookmark menu update that includes the exception's
 * text.
 */
package com.raltalor.purple.android.presenter.storytelling

internal class BookmarkMenuUpdateErrorMessage(private val e: Throwable) : () -> String {

    override fun invoke(): String {
        return "Could not update bookmark menu item: ${e.message}"
    }

}
