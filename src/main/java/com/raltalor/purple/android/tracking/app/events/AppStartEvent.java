/*
 * Action event with the fixed key APP_START, setting no optional parameters itself.
 */
package com.raltalor.purple.android.tracking.app.events;

import com.raltalor.purple.android.tracking.action.AbstractActionEvent;

public class AppStartEvent extends AbstractActionEvent {

    public AppStartEvent() {
        super("APP_START");
    }

}
