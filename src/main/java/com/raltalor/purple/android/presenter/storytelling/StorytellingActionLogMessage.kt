/*
 * Builds a log message that shows the StorytellingAction's string form in the format
 * onStorytellingAction[action=...].
 */
package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.storytellingengine.android.widget.action.StorytellingAction

internal class StorytellingActionLogMessage(private val action: StorytellingAction) : () -> String {

    override fun invoke(): String {
        return "onStorytellingAction[action=$action]"
    }

}
