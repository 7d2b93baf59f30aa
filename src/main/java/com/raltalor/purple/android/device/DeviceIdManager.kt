/*
 * Generates a random UUID the first time deviceId is read and saves it, then returns the saved
 * value. The synchronized getter stops concurrent first reads on one instance from creating two
 * different ids.
 */
package com.raltalor.purple.android.device

import android.content.Context
import java.util.UUID

/**
 * Creates the id of this installation once and keeps it.
 */
class DeviceIdManager(context: Context) {

    private val preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE)

    val deviceId: String
        @Synchronized get() = preferences.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("device_id", it).apply() }
}
