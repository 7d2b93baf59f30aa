package com.raltalor.purple.android.database.migration;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Rebuilds a table without some of its columns, keeping its rows, keys, foreign keys and the
 * indexes that do not use a removed column. The new table is built under a temporary name and
 * renamed to the old one, so no other table's foreign keys are rewritten.
 */
public final class TableRebuilder {

    /**
     * The only way to get a rebuilder, since the constructor is private.
     */
    public static final TableRebuilderFactory factory = new TableRebuilderFactory();

    private final String table;

    /**
     * Insertion-ordered and free of duplicates, so naming a column twice has no extra effect;
     * matching uses case-sensitive contains, so names must be spelled as table_info reports them.
     */
    private final Set<String> removedColumns = new LinkedHashSet<>();

    private TableRebuilder(String table) {
        this.table = table;
    }

    /**
     * Returns this for chaining; a name that is not a column of the table changes nothing.
     */
    public TableRebuilder removeColumn(String column) {
        removedColumns.add(column);
        return this;
    }

    public void rebuild(SupportSQLiteDatabase database) {
        // CREATE TABLE fails if a table with this name already exists.
        final String temporary = "_new_" + table;
        final List<String> definitions = new ArrayList<>();
        final List<String> columns = new ArrayList<>();
        // A TreeMap keyed by pk orders a composite key by key position rather than column order;
        // pk 2 on a and pk 1 on b give PRIMARY KEY(`b`, `a`).
        final Map<Integer, String> primaryKey = new TreeMap<>();
        try (Cursor cursor = database.query("PRAGMA table_info(`" + table + "`)")) {
            while (cursor.moveToNext()) {
                final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if (removedColumns.contains(name)) {
                    continue;
                }
                // The declared type is copied as table_info reports it.
                String definition = "`" + name + "` " + cursor.getString(cursor.getColumnIndexOrThrow("type"));
                if (cursor.getInt(cursor.getColumnIndexOrThrow("notnull")) != 0) {
                    definition += " NOT NULL";
                }
                // dflt_value holds the default's SQL text as written, so it is appended as is; a
                // string default keeps its quotes.
                final String defaultValue = cursor.getString(cursor.getColumnIndexOrThrow("dflt_value"));
                if (defaultValue != null) {
                    definition += " DEFAULT " + defaultValue;
                }
                definitions.add(definition);
                columns.add("`" + name + "`");
                // pk is 0 for a column outside the primary key, and otherwise the column's 1-based
                // position within it.
                final int pk = cursor.getInt(cursor.getColumnIndexOrThrow("pk"));
                if (pk > 0) {
                    primaryKey.put(pk, "`" + name + "`");
                }
            }
        }
        // Written as a table constraint so that composite keys work; a removed key column drops
        // out of the key.
        if (!primaryKey.isEmpty()) {
            definitions.add("PRIMARY KEY(" + String.join(", ", primaryKey.values()) + ")");
        }
        // Keyed by constraint id: a composite foreign key gives one row per column under the same
        // id, so each target is stored once and the column pairs are collected per id.
        final Map<Integer, String[]> foreignKeys = new LinkedHashMap<>();
        final Map<Integer, List<String>[]> foreignKeyColumns = new LinkedHashMap<>();
        try (Cursor cursor = database.query("PRAGMA foreign_key_list(`" + table + "`)")) {
            while (cursor.moveToNext()) {
                final int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                foreignKeys.put(id, new String[]{
                        cursor.getString(cursor.getColumnIndexOrThrow("table")),
                        cursor.getString(cursor.getColumnIndexOrThrow("on_update")),
                        cursor.getString(cursor.getColumnIndexOrThrow("on_delete"))});
                @SuppressWarnings("unchecked")
                List<String>[] pair = foreignKeyColumns.computeIfAbsent(id, key -> new List[]{new ArrayList<String>(), new ArrayList<String>()});
                pair[0].add("`" + cursor.getString(cursor.getColumnIndexOrThrow("from")) + "`");
                pair[1].add("`" + cursor.getString(cursor.getColumnIndexOrThrow("to")) + "`");
            }
        }
        for (Map.Entry<Integer, String[]> foreignKey : foreignKeys.entrySet()) {
            final List<String>[] pair = foreignKeyColumns.get(foreignKey.getKey());
            // A foreign key is kept only if all its local columns survive; one that touches a
            // removed column is dropped whole.
            if (!columns.containsAll(pair[0])) {
                continue;
            }
            final String[] target = foreignKey.getValue();
            // on_update and on_delete come back as action words such as CASCADE or NO ACTION, so
            // they are written back unchanged.
            definitions.add("FOREIGN KEY(" + String.join(", ", pair[0]) + ") REFERENCES `" + target[0] + "`("
                    + String.join(", ", pair[1]) + ") ON UPDATE " + target[1] + " ON DELETE " + target[2]);
        }
        final List<String> indexes = new ArrayList<>();
        // sql IS NOT NULL skips indexes that SQLite creates on its own, which have no CREATE
        // statement to replay.
        try (Cursor cursor = database.query("SELECT name, sql FROM sqlite_master WHERE type = 'index' AND tbl_name = ? AND sql IS NOT NULL", new Object[]{table})) {
            while (cursor.moveToNext()) {
                // An index is skipped if any named column is removed; an expression column has a
                // null name and never matches.
                if (indexUsesRemovedColumn(database, cursor.getString(0))) {
                    continue;
                }
                indexes.add(cursor.getString(1));
            }
        }
        // The same column list on both sides copies by name, so the removed columns are left
        // behind and the kept ones line up.
        final String columnList = String.join(", ", columns);
        database.execSQL("CREATE TABLE `" + temporary + "` (" + String.join(", ", definitions) + ")");
        database.execSQL("INSERT INTO `" + temporary + "` (" + columnList + ") SELECT " + columnList + " FROM `" + table + "`");
        // Dropping the table also drops its indexes, which is why their CREATE statements were
        // saved first and are replayed after the rename under their old names.
        database.execSQL("DROP TABLE `" + table + "`");
        database.execSQL("ALTER TABLE `" + temporary + "` RENAME TO `" + table + "`");
        for (String index : indexes) {
            database.execSQL(index);
        }
    }

    /**
     * Returns true at the first indexed column that is being removed.
     */
    private boolean indexUsesRemovedColumn(SupportSQLiteDatabase database, String index) {
        try (Cursor cursor = database.query("PRAGMA index_info(`" + index + "`)")) {
            while (cursor.moveToNext()) {
                if (removedColumns.contains(cursor.getString(cursor.getColumnIndexOrThrow("name")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holds create and is reached through the static factory field.
     */
    public static final class TableRebuilderFactory {

        public TableRebuilder create(String table) {
            return new TableRebuilder(table);
        }
    }
}
