package com.raltalor.purple.android.tracking.app.events;

import com.raltalor.purple.android.tracking.action.AbstractActionEvent;

/**
 * A tracking event for sharing content
 */
public class AppSharedEvent extends AbstractActionEvent {

    /**
     * No content details are attached; callers may add parameters after construction.
     */
    public AppSharedEvent() {
        super("APP_SHARED");
    }

}
