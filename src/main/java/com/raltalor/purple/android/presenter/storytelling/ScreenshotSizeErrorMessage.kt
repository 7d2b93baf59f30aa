/*
 * Builds a message for a failed screenshot that reports the width and height it was given.
 */
package com.raltalor.purple.android.presenter.storytelling

internal class ScreenshotSizeErrorMessage(private val width: Int, private val height: Int) : () -> String {

    override fun invoke(): String {
        return "Could not create screenshot, width: $width height: $height"
    }

}
