/*
 * Builds, when invoked, a message that an open event for the given StorytellingAction was not
 * handled, using the action's string form.
 */
package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.storytellingengine.android.widget.action.StorytellingAction

internal class OpenEventNotHandledMessage(private val action: StorytellingAction) : () -> String {

    override fun invoke(): String {
        return "OpenEvent was not handled: $action"
    }

}
