package com.raltalor.purple.android.tracking.app.events;

import com.raltalor.purple.android.tracking.action.AbstractActionEvent;

/**
 * A tracking event for the app switching to foreground
 */
public class AppForegroundEvent extends AbstractActionEvent {

    /**
     * Fixed key with an empty parameter map; instances differ only by identity.
     */
    public AppForegroundEvent() {
        super("APP_FOREGROUND");
    }

}
