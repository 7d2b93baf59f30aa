/*
 * Stand-in for the Urbanairship SDK (not served by the registry): only the members the app calls.
 * It records what it is told, for tests to read; no network, no push, no UI.
 */
package com.urbanairship.messagecenter;

import com.urbanairship.UAirship;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageCenter {

    private static UAirship owner;
    private static MessageCenter shared;

    /**
     * The message ids shown, null for the whole message center.
     */
    public final List<String> shown = new CopyOnWriteArrayList<>();

    public static synchronized MessageCenter shared() {
        UAirship airship = UAirship.shared();
        if (owner != airship) {
            owner = airship;
            shared = new MessageCenter();
        }
        return shared;
    }

    public void showMessageCenter() {
        shown.add(null);
    }

    public void showMessageCenter(String messageId) {
        shown.add(messageId);
    }
}
