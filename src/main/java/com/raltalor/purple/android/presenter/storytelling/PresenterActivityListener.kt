/*
 * Holds a reference to a PresenterActivity.
 */
package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.presentation.PresenterActivity

class PresenterActivityListener(val activity: PresenterActivity)
