/*
 * Provides a fixed message saying that no activity can handle the share intent, with the same text
 * as ShareNoActivityFallbackMessage.
 */
package com.raltalor.purple.android.presenter.storytelling

internal object ShareNoActivityMessage : () -> String {

    override fun invoke(): String {
        return "No activity to handle the share intent"
    }

}
