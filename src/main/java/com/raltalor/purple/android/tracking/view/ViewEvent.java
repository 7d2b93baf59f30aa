package com.raltalor.purple.android.tracking.view;

import com.raltalor.purple.android.tracking.TrackingEvent;

/**
 * Marker interface for events that track views
 */
public interface ViewEvent extends TrackingEvent {
}
