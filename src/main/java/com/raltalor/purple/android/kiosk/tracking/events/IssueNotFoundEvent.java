/*
 * Tracks ISSUE_NOT_FOUND with whatever id or path was asked for as the optional CONTENT_ID.
 */
package com.raltalor.purple.android.kiosk.tracking.events;

import com.raltalor.purple.android.tracking.action.AbstractActionEvent;

/**
 * An issue asked for by an action URL was not found.
 */
public class IssueNotFoundEvent extends AbstractActionEvent {

    public IssueNotFoundEvent(final String issueIdOrPath) {
        super("ISSUE_NOT_FOUND");
        putOptionalParameter("CONTENT_ID", issueIdOrPath);
    }

}
