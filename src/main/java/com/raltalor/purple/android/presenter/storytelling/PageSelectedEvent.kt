/*
 * The position of a page that has just been selected in the presenter.
 */
package com.raltalor.purple.android.presenter.storytelling

data class PageSelectedEvent(val position: Int)
