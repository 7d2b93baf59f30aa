/*
 * Reads and writes long values in the SharedPreferences it is given.
 */
package com.raltalor.purple.android.commons.persistence

import android.content.SharedPreferences

class PersistentDataService(private val sharedPreferences: SharedPreferences) {

    fun getLong(key: String, defaultValue: Long): Long = sharedPreferences.getLong(key, defaultValue)

    fun putLong(key: String, value: Long) {
        // apply writes to disk in the background, but getLong sees the new value at once.
        sharedPreferences.edit().putLong(key, value).apply()
    }
}
