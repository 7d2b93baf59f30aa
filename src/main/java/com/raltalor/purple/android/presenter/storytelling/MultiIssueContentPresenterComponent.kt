/*
 * Wires an IssuePagerFragment from the application's shared services and the hosting activity's
 * intent. The Builder must be given an activity before build(), and inject then sets every
 * dependency field on the fragment.
 */
package com.raltalor.purple.android.presenter.storytelling

import androidx.fragment.app.FragmentActivity
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.kiosk.ContentOpenHandler
import com.raltalor.purple.android.menu.MenuController

/**
 * The issue pager's dependencies, for the issues the activity was opened with.
 */
class MultiIssueContentPresenterComponent private constructor(
    private val app: PurpleApplication,
    private val activity: FragmentActivity
) {

    fun inject(fragment: IssuePagerFragment) {
        val intent = activity.intent
        fragment.actionUrlManager = app.actionUrlManager
        fragment.kioskNavigator = app.kioskNavigator
        // The lambda reads open_params from the intent only when the view model is first created.
        // It passes the catalog repository in as the issue service.
        fragment.viewModelFactory = ViewModelFactory {
            IssuesViewModel(intent.getParcelableExtra<ContentOpenHandler.OpenParams>("open_params"), app.catalogRepository)
        }
        fragment.storytellingFragmentFactory = StorytellingFragmentFactory { StorytellingFragment.newInstance(it) }
        // Only the exact extra value ChannelContentPresenter selects ARTICLES; a missing or
        // different value gives ISSUES.
        fragment.presenterMode =
            if (intent.getStringExtra("content_presenter") == "ChannelContentPresenter") PresenterMode.ARTICLES else PresenterMode.ISSUES
        fragment.menuController = MenuController()
    }

    class Builder(private val app: PurpleApplication) {
        private var activity: FragmentActivity? = null

        fun activity(activity: FragmentActivity) = apply { this.activity = activity }

        @Suppress("UNUSED_PARAMETER")
        fun presenterActivityListener(listener: PresenterActivityListener) = this

        /**
         * Throws if activity() was never called.
         */
        fun build() = MultiIssueContentPresenterComponent(app, activity!!)
    }
}
