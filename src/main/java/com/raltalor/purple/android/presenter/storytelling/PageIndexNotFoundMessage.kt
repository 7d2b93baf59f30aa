/*
 * Builds a message that a page jump failed because no page has the given index.
 */
package com.raltalor.purple.android.presenter.storytelling

internal class PageIndexNotFoundMessage(private val index: Int) : () -> String {

    override fun invoke(): String {
        return "Cannot jump to page: page with index $index not found"
    }

}
