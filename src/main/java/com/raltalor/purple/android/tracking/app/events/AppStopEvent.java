/*
 * Action event with the fixed key APP_STOP and no optional parameters of its own.
 */
package com.raltalor.purple.android.tracking.app.events;

import com.raltalor.purple.android.tracking.action.AbstractActionEvent;

public class AppStopEvent extends AbstractActionEvent {

    public AppStopEvent() {
        super("APP_STOP");
    }

}
