/*
 * Moves the schema from version 12 to 13 by adding tags and categories text columns to issues,
 * creating a self-referencing categories table and linking properties to categories. The unique
 * index on properties is replaced by one that also covers category_id, so a property can belong to
 * a category. The categories table is created before properties references it.
 */
package com.raltalor.purple.android.catalog.db;

/**
 * Adds tags and categories to issues and introduces a categories table referenced by properties.
 */
public final class Migration12To13 extends BaseMigration {

    public static final Migration12To13 INSTANCE = new Migration12To13();

    private Migration12To13() {
        super(12, 13);
    }

    @Override
    public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
        // add tags/categories to issues
        database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR;", "issues", "tags"));
        database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR;", "issues", "categories"));

        // create category table
        database.execSQL("CREATE TABLE IF NOT EXISTS categories (\n" +
                "    `id` TEXT NOT NULL, \n" +
                "    `name` TEXT, \n" +
                "    `thumbnail_url` TEXT, \n" +
                "    `parent_id` TEXT, \n" +
                "    PRIMARY KEY(`id`), \n" +
                "    FOREIGN KEY(`parent_id`) REFERENCES `categories`(`id`) ON DELETE CASCADE \n" +
                ");");
        // parent_id references categories itself, so deleting a category deletes its child
        // categories; this index lets that cascade find the children.
        database.execSQL("CREATE INDEX `index_categories_parent_id` ON `categories` (`parent_id`)");

        // add category_id column to properties and rebuild its indexes
        database.execSQL(String.format(
                "ALTER TABLE `%s` ADD COLUMN `%s` VARCHAR REFERENCES `%s`(`%s`) ON DELETE CASCADE;",
                "properties",
                "category_id",
                "categories",
                "id"
        ));
        database.execSQL("DROP INDEX `index_properties_issue_id_publication_id_subscription_id`");
        // Uniqueness now covers four columns, and because SQLite counts NULLs as distinct, two
        // rows collide only when all four ids are set and equal.
        database.execSQL("CREATE UNIQUE INDEX `index_properties_issue_id_publication_id_subscription_id_category_id` ON `properties` (`issue_id`, `publication_id`, `subscription_id`, `category_id`)");
        database.execSQL("CREATE INDEX `index_properties_category_id` ON `properties` (`category_id`)");
    }

}
