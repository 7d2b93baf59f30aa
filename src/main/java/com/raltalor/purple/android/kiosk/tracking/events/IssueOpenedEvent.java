/*
 * Tracks ISSUE_OPENED with the issue's summary id and its publication name. The issue must not be
 * null, since it is read without a check.
 */
package com.raltalor.purple.android.kiosk.tracking.events;

import com.raltalor.purple.android.kiosk.purple.model.Issue;
import com.raltalor.purple.android.tracking.action.AbstractActionEvent;

/**
 * An issue of the kiosk was opened in the presenter.
 */
public class IssueOpenedEvent extends AbstractActionEvent {

    public IssueOpenedEvent(final Issue issue) {
        super("ISSUE_OPENED");
        putOptionalParameter("CONTENT_ID", issue.getId());
        putOptionalParameter("PUBLICATION_NAME", issue.getPublication().getName());
    }

}
