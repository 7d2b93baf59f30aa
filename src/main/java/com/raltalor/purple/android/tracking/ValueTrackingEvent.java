/*
 * Tracking event with value semantics. Two instances are equal when they share the same class,
 * event key and optional parameter entries, and hashCode agrees with that.
 */
package com.raltalor.purple.android.tracking;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link TrackingEvent} that is compared by its event key and optional parameters.
 */
public class ValueTrackingEvent implements TrackingEvent {

    private final String eventKey;

    /**
     * equals and hashCode read this map, so adding a parameter after the event is placed in a
     * hash-based set or map changes its hash and the entry can no longer be found.
     */
    private final Map<String, String> optionalParameters = new HashMap<>();

    /**
     * Constructor
     *
     * @param eventKey the key of this event
     */
    public ValueTrackingEvent(final String eventKey) {
        this.eventKey = eventKey;
    }

    @Override
    public String getEventKey() {
        return eventKey;
    }

    @Override
    public Map<String, String> getOptionalParameters() {
        // The read-only view is live, so it also shows parameters put later.
        return Collections.unmodifiableMap(optionalParameters);
    }

    /**
     * Putting an existing key replaces its value.
     */
    public final void putOptionalParameter(final String key, final String value) {
        optionalParameters.put(key, value);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals a ValueTrackingEvent, even
        // with the same key and parameters.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ValueTrackingEvent that = (ValueTrackingEvent) o;

        // Two null keys count as equal.
        if (eventKey != null ? !eventKey.equals(that.eventKey) : that.eventKey != null) {
            return false;
        }
        return optionalParameters.equals(that.optionalParameters);

    }

    @Override
    public int hashCode() {
        // For a null key the result starts at 0, so the hash is just 31 * 0 + the map hash.
        int result = eventKey != null ? eventKey.hashCode() : 0;
        result = 31 * result + optionalParameters.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s{mEventKey='%s', mOptionalParameters=%s}", getClass().getSimpleName(), eventKey, optionalParameters);
    }

}
