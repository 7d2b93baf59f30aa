package com.raltalor.purple.android.tracking

/**
 * The settings of one [Tracker] for one event key.
 */
data class TrackingConfig(
    val properties: Map<String, Any?> = emptyMap(),
    val parameters: Map<String, String> = emptyMap()
)
