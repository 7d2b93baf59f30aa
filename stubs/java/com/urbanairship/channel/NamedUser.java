/*
 * Stand-in for the Urbanairship SDK (not served by the registry): only the members the app calls.
 * It records what it is told, for tests to read; no network, no push, no UI.
 */
package com.urbanairship.channel;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NamedUser {

    public volatile String id;
    public final Map<String, String> attributes = new ConcurrentHashMap<>();
    /**
     * Tag group to the tags in it.
     */
    public final Map<String, Set<String>> tags = new ConcurrentHashMap<>();

    /**
     * The id is stored as given; the SDK trims it and rejects an empty one.
     */
    public void setId(String id) {
        this.id = id;
    }

    public AttributeEditor editAttributes() {
        return new AttributeEditor(attributes);
    }

    public TagGroupsEditor editTagGroups() {
        return new TagGroupsEditor(tags);
    }
}
