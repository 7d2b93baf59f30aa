/*
 * Builds the fragment for one issue; a fun interface, so a lambda works.
 */
package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.kiosk.purple.model.Issue

fun interface StorytellingFragmentFactory {
    fun createFragment(issue: Issue): StorytellingFragment
}
