/*
 * Stand-in for the Urbanairship SDK (not served by the registry): only the members the app calls.
 * It records what it is told, for tests to read; no network, no push, no UI.
 */
package com.urbanairship.channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TagGroupsEditor {

    private final Map<String, Set<String>> tags;
    private final List<Runnable> pending = new ArrayList<>();

    TagGroupsEditor(Map<String, Set<String>> tags) {
        this.tags = tags;
    }

    public TagGroupsEditor addTag(String tagGroup, String tag) {
        pending.add(() -> tags.computeIfAbsent(tagGroup, group -> ConcurrentHashMap.newKeySet()).add(tag));
        return this;
    }

    public TagGroupsEditor removeTag(String tagGroup, String tag) {
        pending.add(() -> tags.computeIfAbsent(tagGroup, group -> ConcurrentHashMap.newKeySet()).remove(tag));
        return this;
    }

    public void apply() {
        pending.forEach(Runnable::run);
    }
}
