/*
 * Builds a message that a page jump failed because no page has the given id.
 */
package com.raltalor.purple.android.presenter.storytelling

internal class PageIdNotFoundMessage(private val id: String) : () -> String {

    override fun invoke(): String {
        return "Cannot jump to page: page with id $id not found"
    }

}
