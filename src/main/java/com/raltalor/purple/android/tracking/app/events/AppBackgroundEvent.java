/*
 * Action event with the fixed key APP_BACKGROUND, setting no optional parameters itself.
 */
package com.raltalor.purple.android.tracking.app.events;

import com.raltalor.purple.android.tracking.action.AbstractActionEvent;

public class AppBackgroundEvent extends AbstractActionEvent {

    public AppBackgroundEvent() {
        super("APP_BACKGROUND");
    }

}
