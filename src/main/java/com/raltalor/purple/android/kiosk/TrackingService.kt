/*
 * Lets kiosk code use the tracking TrackingManager under this name.
 */
package com.raltalor.purple.android.kiosk

typealias TrackingService = com.raltalor.purple.android.tracking.TrackingManager
