/*
 * Stand-in for the Urbanairship SDK (not served by the registry): only the members the app calls.
 * It records what it is told, for tests to read; no network, no push, no UI.
 */
package com.urbanairship.push.fcm;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AirshipFirebaseIntegration {

    public static final AtomicInteger newTokens = new AtomicInteger();
    public static final List<RemoteMessage> messages = new CopyOnWriteArrayList<>();

    public static void processNewToken(Context context) {
        newTokens.incrementAndGet();
    }

    public static void processMessageSync(Context context, RemoteMessage message) {
        messages.add(message);
    }
}
