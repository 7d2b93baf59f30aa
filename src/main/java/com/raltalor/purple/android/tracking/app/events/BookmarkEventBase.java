package com.raltalor.purple.android.tracking.app.events;

import com.raltalor.purple.android.bookmarks.Bookmark;
import com.raltalor.purple.android.tracking.action.AbstractActionEvent;

/**
 * Every bookmark event carries the same four optional parameters, read from the bookmark at
 * construction: its issue id, content name, section and title.
 */
public abstract class BookmarkEventBase extends AbstractActionEvent {

    /**
     * A null bookmark throws NullPointerException before any parameter is added.
     */
    protected BookmarkEventBase(final String eventKey, final Bookmark bookmark) {
        super(eventKey);
        putOptionalParameter("CONTENT_ID", bookmark.getIssueId());
        putOptionalParameter("CONTENT_NAME", bookmark.getContentName());
        putOptionalParameter("BOOKMARK_SECTION", bookmark.getSection());
        putOptionalParameter("BOOKMARK_TITLE", bookmark.getTitle());
    }

}
