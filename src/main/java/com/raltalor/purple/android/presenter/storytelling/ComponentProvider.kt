/*
 * Holds the storytelling component, which hands out builders for the multi-issue presenter's
 * injection component.
 */
package com.raltalor.purple.android.presenter.storytelling

interface ComponentProvider {

    val storytellingComponent: StorytellingComponent

    interface StorytellingComponent {
        fun multiIssueContentPresenterComponentBuilder(): MultiIssueContentPresenterComponent.Builder
    }
}
