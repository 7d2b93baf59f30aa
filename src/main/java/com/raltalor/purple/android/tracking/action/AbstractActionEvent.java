/*
 * Base for action events: forwards the event key and inherits the mutable optional parameters of
 * BasicTrackingEvent.
 */
package com.raltalor.purple.android.tracking.action;

import com.raltalor.purple.android.tracking.BasicTrackingEvent;

/**
 * Base implementation of an {@link ActionEvent}.
 */
public abstract class AbstractActionEvent extends BasicTrackingEvent implements ActionEvent {

    protected AbstractActionEvent(final String eventKey) {
        super(eventKey);
    }

}
