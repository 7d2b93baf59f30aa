/*
 * Stand-in for the Urbanairship SDK (not served by the registry): only the members the app calls.
 * It records what it is told, for tests to read; no network, no push, no UI.
 */
package com.urbanairship.channel;

import java.util.HashMap;
import java.util.Map;

public class AttributeEditor {

    private final Map<String, String> attributes;
    private final Map<String, String> pending = new HashMap<>();

    AttributeEditor(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * Any key and value are stored here; the SDK drops an empty or overlong key or value.
     */
    public AttributeEditor setAttribute(String key, String value) {
        pending.put(key, value);
        return this;
    }

    public AttributeEditor removeAttribute(String key) {
        pending.put(key, null);
        return this;
    }

    public void apply() {
        pending.forEach((key, value) -> {
            if (value == null) {
                attributes.remove(key);
            } else {
                attributes.put(key, value);
            }
        });
    }
}
