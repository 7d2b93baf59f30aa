/*
 * Builds a message that no activity could open a url externally, including the exception's text.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.content.ActivityNotFoundException

internal class ExternalUrlOpenErrorMessage(private val e: ActivityNotFoundException) : () -> String {

    override fun invoke(): String {
        return "Could not open url externally: ${e.message}"
    }

}
