/*
 * Stand-in for the Urbanairship SDK (not served by the registry): only the members the app calls.
 * It records what it is told, for tests to read; no network, no push, no UI.
 */
package com.urbanairship.push;

import com.urbanairship.push.notifications.NotificationChannelRegistry;

public class PushManager {

    public boolean pushEnabled;
    public boolean userNotificationsEnabled;
    public boolean pushTokenRegistrationEnabled;
    private final NotificationChannelRegistry notificationChannelRegistry = new NotificationChannelRegistry();

    public void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public void setPushTokenRegistrationEnabled(boolean enabled) {
        pushTokenRegistrationEnabled = enabled;
    }

    public NotificationChannelRegistry getNotificationChannelRegistry() {
        return notificationChannelRegistry;
    }
}
