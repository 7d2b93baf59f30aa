/*
 * Base for schema migrations between two versions; the companion gives every subclass one shared
 * kotlin-logging logger.
 */
package com.raltalor.purple.android.catalog.db

import androidx.room.migration.Migration
import mu.KLogging

abstract class BaseMigration(startVersion: Int, endVersion: Int) : Migration(startVersion, endVersion) {

    companion object : KLogging()
}
