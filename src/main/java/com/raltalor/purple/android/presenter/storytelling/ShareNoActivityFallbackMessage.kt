/*
 * Provides a fixed message saying that no activity can handle the share intent.
 */
package com.raltalor.purple.android.presenter.storytelling

internal object ShareNoActivityFallbackMessage : () -> String {

    override fun invoke(): String {
        return "No activity to handle the share intent"
    }

}
