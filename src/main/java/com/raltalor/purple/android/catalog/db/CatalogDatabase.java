/*
 * Declares the catalog database with its DAO accessor and its migration chain, and builds a
 * database file with the given name.
 */
package com.raltalor.purple.android.catalog.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;

/**
 * The local catalog: issues, previews and their publications, bundles, assets and properties.
 * Version 16; older databases from version 10 on are brought up by the migrations.
 */
public abstract class CatalogDatabase extends RoomDatabase {

    /**
     * Room applies these one step at a time, so a version 12 file runs 12 to 13 and on through 15
     * to 16. A file older than 10 has no path, and opening it fails.
     */
    public static final Migration[] MIGRATIONS = {
            Migration10To11.INSTANCE,
            Migration11To12.INSTANCE,
            Migration12To13.INSTANCE,
            Migration13To14.INSTANCE,
            Migration14To15.INSTANCE,
            Migration15To16.INSTANCE
    };

    public abstract CatalogDao catalogDao();

    public static CatalogDatabase create(Context context, String name) {
        return Room.databaseBuilder(context, CatalogDatabase.class, name).addMigrations(MIGRATIONS).build();
    }
}
