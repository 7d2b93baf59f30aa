/*
 * Its event key selects the TrackingConfig used from each tracker's settings.
 */
package com.raltalor.purple.android.tracking;

import java.util.Map;

/**
 * An event that is passed to the trackers through the {@link TrackingManager}.
 */
public interface TrackingEvent {

    String getEventKey();

    Map<String, String> getOptionalParameters();

}
