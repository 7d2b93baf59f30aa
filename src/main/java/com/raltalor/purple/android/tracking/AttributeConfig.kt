package com.raltalor.purple.android.tracking

/**
 * The settings of one [Tracker] for one user attribute key.
 */
data class AttributeConfig(
    val properties: Map<String, Any?> = emptyMap(),
    val parameters: Map<String, Any?> = emptyMap()
)
