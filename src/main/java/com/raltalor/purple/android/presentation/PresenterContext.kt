/*
 * Holds the presenter component together with the bookmark store.
 */
package com.raltalor.purple.android.presentation

import com.raltalor.purple.android.bookmarks.BookmarkStore

class PresenterContext(val component: PresenterComponent, val bookmarkStore: BookmarkStore)
