/*
 * Builds, when invoked, a log message naming an action url that was not handled.
 */
package com.raltalor.purple.android.presenter.storytelling

internal class ActionUrlNotHandledMessage(private val url: String) : () -> String {

    override fun invoke(): String {
        return "Action url was not handled: $url"
    }

}
