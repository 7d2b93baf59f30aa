/*
 * Bookmark action event keyed APP_BOOKMARK_DELETED; the base class copies four bookmark fields
 * into its parameters.
 */
package com.raltalor.purple.android.tracking.app.events;

import com.raltalor.purple.android.bookmarks.Bookmark;

public class BookmarkDeletedEvent extends BookmarkEventBase {

    public BookmarkDeletedEvent(final Bookmark bookmark) {
        super("APP_BOOKMARK_DELETED", bookmark);
    }

}
