package com.raltalor.purple.android.tracking;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A basic {@link TrackingEvent} which provides general purpose events
 */
public class BasicTrackingEvent implements TrackingEvent {

    /**
     * Equality is by identity, unlike ValueTrackingEvent; the key is fixed at construction.
     */
    private final String eventKey;

    private final Map<String, String> optionalParameters = new HashMap<>();

    /**
     * Constructor
     *
     * @param eventKey the key of this event
     */
    public BasicTrackingEvent(final String eventKey) {
        this.eventKey = eventKey;
    }

    @Override
    public String getEventKey() {
        return eventKey;
    }

    @Override
    public Map<String, String> getOptionalParameters() {
        // Callers get a read-only view, which still reflects parameters added later.
        return Collections.unmodifiableMap(optionalParameters);
    }

    /**
     * Adds an optional parameter to this event.
     */
    public void putOptionalParameter(final String key, final String value) {
        // A repeated key replaces the earlier value.
        optionalParameters.put(key, value);
    }

    @Override
    public String toString() {
        return String.format("%s{mEventKey='%s', mOptionalParameters=%s}", getClass().getSimpleName(), eventKey, optionalParameters);
    }

}
