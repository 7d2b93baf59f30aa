/*
 * Stand-in for the Urbanairship SDK (not served by the registry): only the members the app calls.
 * It records what it is told, for tests to read; no network, no push, no UI.
 */
package com.urbanairship.push.notifications;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationChannelRegistry {

    public final Map<String, NotificationChannelCompat> channels = new ConcurrentHashMap<>();

    public void createNotificationChannel(NotificationChannelCompat channel) {
        // A channel with the same id is replaced whole; Android keeps most of an existing
        // channel's settings.
        channels.put(channel.id, channel);
    }
}
