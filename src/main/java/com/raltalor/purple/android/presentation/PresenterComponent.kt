/*
 * PresenterComponent is an empty marker type. The storytelling component serves as its own
 * storytelling component and hands out a new multi-issue builder for the application on each call.
 */
package com.raltalor.purple.android.presentation

import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.presenter.storytelling.ComponentProvider
import com.raltalor.purple.android.presenter.storytelling.MultiIssueContentPresenterComponent

interface PresenterComponent

/**
 * The presenter's component for storytelling content.
 */
class StorytellingPresenterComponent(private val app: PurpleApplication) :
    PresenterComponent, ComponentProvider, ComponentProvider.StorytellingComponent {

    override val storytellingComponent get() = this

    override fun multiIssueContentPresenterComponentBuilder() = MultiIssueContentPresenterComponent.Builder(app)
}
