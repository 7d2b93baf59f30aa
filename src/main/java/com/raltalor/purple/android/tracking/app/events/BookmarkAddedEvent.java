/*
 * Bookmark action event keyed APP_BOOKMARK_ADDED; the base class copies four bookmark fields into
 * its parameters.
 */
package com.raltalor.purple.android.tracking.app.events;

import com.raltalor.purple.android.bookmarks.Bookmark;

public class BookmarkAddedEvent extends BookmarkEventBase {

    public BookmarkAddedEvent(final Bookmark bookmark) {
        super("APP_BOOKMARK_ADDED", bookmark);
    }

}
