package com.raltalor.purple.android.tracking.action;

import com.raltalor.purple.android.tracking.TrackingEvent;

/**
 * Marker interface for events that track actions
 */
public interface ActionEvent extends TrackingEvent {
}
