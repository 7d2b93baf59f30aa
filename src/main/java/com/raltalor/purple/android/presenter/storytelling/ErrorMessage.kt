/*
 * Builds, when invoked, a generic error message from the exception's text.
 */
package com.raltalor.purple.android.presenter.storytelling

internal class ErrorMessage(private val e: Throwable) : () -> String {

    override fun invoke(): String {
        return "Error: ${e.message}"
    }

}
