/*
 * Stand-in for the Urbanairship SDK (not served by the registry): only the members the app calls.
 * It records what it is told, for tests to read; no network, no push, no UI.
 */
package com.urbanairship.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    public final String eventName;
    public final Map<String, String> properties = new LinkedHashMap<>();
    public Double eventValue;

    private CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    public static Builder newBuilder(String eventName) {
        return new Builder(eventName);
    }

    public static class Builder {
        private final CustomEvent event;

        public Builder(String eventName) {
            event = new CustomEvent(eventName);
        }

        public Builder addProperty(String name, String value) {
            event.properties.put(name, value);
            return this;
        }

        public Builder setEventValue(double value) {
            event.eventValue = value;
            return this;
        }

        /**
         * Returns the same event on each call, so later builder calls still change it; the SDK's
         * build makes a new event.
         */
        public CustomEvent build() {
            return event;
        }
    }
}
