/*
 * Provides a fixed message for a screenshot that failed because no view was available.
 */
package com.raltalor.purple.android.presenter.storytelling

internal object ScreenshotNoViewErrorMessage : () -> String {

    override fun invoke(): String {
        return "Could not create screenshot, no view available"
    }

}
