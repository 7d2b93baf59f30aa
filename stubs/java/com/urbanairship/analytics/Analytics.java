/*
 * Stand-in for the Urbanairship SDK (not served by the registry): only the members the app calls.
 * It records what it is told, for tests to read; no network, no push, no UI.
 */
package com.urbanairship.analytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Analytics {

    public final List<CustomEvent> events = new CopyOnWriteArrayList<>();
    public final List<String> screens = new CopyOnWriteArrayList<>();

    public void addEvent(CustomEvent event) {
        events.add(event);
    }

    public void trackScreen(String screen) {
        screens.add(screen);
    }
}
