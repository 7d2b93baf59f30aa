/*
 * Rebuilds ten catalog tables between schema versions 10 and 11 so that each foreign key among
 * them deletes dependent rows when the referenced row is deleted. Every rebuild takes the same
 * four steps: rename the table to an _old copy, create the new definition with its indexes, copy
 * each row over by named columns, then drop the copy. migrate turns foreign key enforcement off
 * and legacy rename behaviour on before the rebuilds, and turns enforcement back on afterwards.
 * The private constructor only passes the version pair 10 and 11 to BaseMigration, so INSTANCE is
 * the one shared object.
 */
package com.raltalor.purple.android.catalog.db;

/**
 * Recreates the catalog tables so that dependent rows (bundles, assets, properties, thumbnails,
 * settings) are deleted together with the rows they reference (ON DELETE CASCADE).
 */
public final class Migration10To11 extends BaseMigration {

    /**
     * The single shared instance; the private constructor stops any other from being made.
     */
    public static final Migration10To11 INSTANCE = new Migration10To11();

    private Migration10To11() {
        super(10, 11);
    }

    /**
     * Rebuilds assets so that deleting an issue, preview issue or promo content also deletes the
     * assets that point at it. The new table is created under the original name only after the
     * rename has freed that name, so IF NOT EXISTS never finds an existing table at this point.
     */
    private void recreateAssets(androidx.sqlite.db.SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `assets` RENAME TO `assets_old`;");
        database.execSQL("CREATE TABLE IF NOT EXISTS `assets` (`version` INTEGER, `url` TEXT, `content_length` INTEGER, `issue_id` TEXT, `preview_issue_id` TEXT, `promo_content_id` TEXT, `id` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`preview_issue_id`) REFERENCES `preview_issues`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`promo_content_id`) REFERENCES `promo_contents`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // SQLite counts NULLs as distinct in a unique index, so two rows with issue_id 'a' and
        // both other ids NULL do not collide; rows collide only when all three ids are set and
        // equal. The index exists before the copy, so old rows duplicated in that way make the
        // insert fail.
        database.execSQL("CREATE UNIQUE INDEX `index_assets_issue_id_preview_issue_id_promo_content_id` ON `assets` (`issue_id`, `preview_issue_id`, `promo_content_id`)");
        // These single-column indexes on each foreign key column let a cascading delete find child
        // rows without scanning the whole table.
        database.execSQL("CREATE  INDEX `index_assets_issue_id` ON `assets` (`issue_id`)");
        database.execSQL("CREATE  INDEX `index_assets_preview_issue_id` ON `assets` (`preview_issue_id`)");
        database.execSQL("CREATE  INDEX `index_assets_promo_content_id` ON `assets` (`promo_content_id`)");
        // Columns are named on both sides in the same order, so the copy does not depend on column
        // positions in either table; every listed column must exist in assets_old or the statement
        // fails.
        database.execSQL("INSERT INTO `assets`(`id`, `version`, `url`, `content_length`, `issue_id`, `preview_issue_id`, `promo_content_id`)\n" +
                "SELECT `id`, `version`, `url`, `content_length`, `issue_id`, `preview_issue_id`, `promo_content_id`\n" +
                "FROM `assets_old`");
        // Dropping the copy last means the rows are held in one of the two tables at every step.
        database.execSQL("DROP TABLE `assets_old`;");
    }

    /**
     * Follows the same rebuild as assets, carrying the extra number_of_pages column across under
     * its own index names.
     */
    private void recreateContentBundles(androidx.sqlite.db.SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `content_bundles` RENAME TO `content_bundles_old`;");
        database.execSQL("CREATE TABLE IF NOT EXISTS `content_bundles` (`version` INTEGER, `url` TEXT, `content_length` INTEGER, `issue_id` TEXT, `preview_issue_id` TEXT, `promo_content_id` TEXT, `id` TEXT NOT NULL, `number_of_pages` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`preview_issue_id`) REFERENCES `preview_issues`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`promo_content_id`) REFERENCES `promo_contents`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Gives one bundle per combination of owner ids, with NULLs counted as distinct as in the
        // assets index.
        database.execSQL("CREATE UNIQUE INDEX `index_content_bundles_issue_id_preview_issue_id_promo_content_id` ON `content_bundles` (`issue_id`, `preview_issue_id`, `promo_content_id`)");
        database.execSQL("CREATE  INDEX `index_content_bundles_issue_id` ON `content_bundles` (`issue_id`)");
        database.execSQL("CREATE  INDEX `index_content_bundles_preview_issue_id` ON `content_bundles` (`preview_issue_id`)");
        database.execSQL("CREATE  INDEX `index_content_bundles_promo_content_id` ON `content_bundles` (`promo_content_id`)");
        database.execSQL("INSERT INTO `content_bundles`(`id`, `version`, `url`, `content_length`, `issue_id`, `preview_issue_id`, `promo_content_id`, `number_of_pages`)\n" +
                "SELECT `id`, `version`, `url`, `content_length`, `issue_id`, `preview_issue_id`, `promo_content_id`, `number_of_pages`\n" +
                "FROM `content_bundles_old`");
        database.execSQL("DROP TABLE `content_bundles_old`;");
    }

    /**
     * Rebuilds issues with a cascading reference to publications. While foreign keys are enforced,
     * deleting a publication removes its issues and, through the cascades on the other rebuilt
     * tables, their assets, bundles, preview issues, properties and thumbnails.
     */
    private void recreateIssues(androidx.sqlite.db.SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `issues` RENAME TO `issues_old`;");
        database.execSQL("CREATE TABLE IF NOT EXISTS `issues` (`display_description` TEXT, `display_name` TEXT, `name` TEXT, `locale` TEXT, `thumbnail_url` TEXT, `product_id` TEXT, `sort_index` INTEGER, `version` INTEGER, `coming_soon` INTEGER, `content_length` INTEGER, `publication_date` INTEGER, `number_of_pages` INTEGER, `filtered_by_tags` INTEGER, `id` TEXT NOT NULL, `external_id` TEXT, `paid` INTEGER, `locked` INTEGER, `publication_id` TEXT, `alias` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        database.execSQL("CREATE  INDEX `index_issues_publication_id` ON `issues` (`publication_id`)");
        // Copies all nineteen columns; id is listed first here although it sits in the middle of
        // the table definition, which named columns allow.
        database.execSQL("INSERT INTO `issues`(`id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `sort_index`, `version`, `coming_soon`, `content_length`, `publication_date`, `number_of_pages`, `filtered_by_tags`, `external_id`, `paid`, `locked`, `publication_id`, `alias`)\n" +
                "SELECT `id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `sort_index`, `version`, `coming_soon`, `content_length`, `publication_date`, `number_of_pages`, `filtered_by_tags`, `external_id`, `paid`, `locked`, `publication_id`, `alias`\n" +
                "FROM `issues_old`");
        database.execSQL("DROP TABLE `issues_old`;");
    }

    /**
     * Rebuilds preview issues so that each one is deleted with the issue its issue_id points to. A
     * NULL issue_id is allowed, and such a row has no parent to cascade from.
     */
    private void recreatePreviewIssues(androidx.sqlite.db.SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `preview_issues` RENAME TO `preview_issues_old`;");
        database.execSQL("CREATE TABLE IF NOT EXISTS `preview_issues` (`display_description` TEXT, `display_name` TEXT, `name` TEXT, `locale` TEXT, `thumbnail_url` TEXT, `product_id` TEXT, `sort_index` INTEGER, `version` INTEGER, `coming_soon` INTEGER, `content_length` INTEGER, `publication_date` INTEGER, `number_of_pages` INTEGER, `filtered_by_tags` INTEGER, `id` TEXT NOT NULL, `issue_id` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        database.execSQL("CREATE  INDEX `index_preview_issues_issue_id` ON `preview_issues` (`issue_id`)");
        database.execSQL("INSERT INTO `preview_issues`(`id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `sort_index`, `version`, `coming_soon`, `content_length`, `publication_date`, `number_of_pages`, `filtered_by_tags`, `issue_id`)\n" +
                "SELECT `id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `sort_index`, `version`, `coming_soon`, `content_length`, `publication_date`, `number_of_pages`, `filtered_by_tags`, `issue_id`\n" +
                "FROM `preview_issues_old`");
        database.execSQL("DROP TABLE `preview_issues_old`;");
    }

    /**
     * Rebuilt with the same columns and no foreign key of its own; assets and content bundles
     * reference it, so deleting a promo content removes them.
     */
    private void recreatePromoContents(androidx.sqlite.db.SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `promo_contents` RENAME TO `promo_contents_old`;");
        database.execSQL("CREATE TABLE IF NOT EXISTS `promo_contents` (`display_description` TEXT, `display_name` TEXT, `name` TEXT, `locale` TEXT, `thumbnail_url` TEXT, `product_id` TEXT, `sort_index` INTEGER, `version` INTEGER, `coming_soon` INTEGER, `content_length` INTEGER, `publication_date` INTEGER, `number_of_pages` INTEGER, `filtered_by_tags` INTEGER, `id` TEXT NOT NULL, PRIMARY KEY(`id`))");
        database.execSQL("INSERT INTO `promo_contents`(`id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `sort_index`, `version`, `coming_soon`, `content_length`, `publication_date`, `number_of_pages`, `filtered_by_tags`)\n" +
                "SELECT `id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `sort_index`, `version`, `coming_soon`, `content_length`, `publication_date`, `number_of_pages`, `filtered_by_tags`\n" +
                "FROM `promo_contents_old`");
        database.execSQL("DROP TABLE `promo_contents_old`;");
    }

    /**
     * Rebuilds properties so that a property is deleted together with its issue, publication or
     * subscription.
     */
    private void recreateProperties(androidx.sqlite.db.SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `properties` RENAME TO `properties_old`;");
        database.execSQL("CREATE TABLE IF NOT EXISTS `properties` (`id` TEXT NOT NULL, `name` TEXT, `value` TEXT, `issue_id` TEXT, `publication_id` TEXT, `subscription_id` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`subscription_id`) REFERENCES `subscriptions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Gives one property row per combination of owner ids, with NULLs counted as distinct as
        // in the assets index.
        database.execSQL("CREATE UNIQUE INDEX `index_properties_issue_id_publication_id_subscription_id` ON `properties` (`issue_id`, `publication_id`, `subscription_id`)");
        database.execSQL("CREATE  INDEX `index_properties_issue_id` ON `properties` (`issue_id`)");
        database.execSQL("CREATE  INDEX `index_properties_publication_id` ON `properties` (`publication_id`)");
        database.execSQL("CREATE  INDEX `index_properties_subscription_id` ON `properties` (`subscription_id`)");
        database.execSQL("INSERT INTO `properties`(`id`, `name`, `value`, `issue_id`, `publication_id`, `subscription_id`)\n" +
                "SELECT `id`, `name`, `value`, `issue_id`, `publication_id`, `subscription_id`\n" +
                "FROM `properties_old`");
        database.execSQL("DROP TABLE `properties_old`;");
    }

    /**
     * Rebuilt without foreign keys; it is the root of the cascades, since issues, properties,
     * subscriptions, thumbnails and toc settings all reference it.
     */
    private void recreatePublications(androidx.sqlite.db.SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `publications` RENAME TO `publications_old`;");
        // current_issue_id is plain TEXT with no foreign key, so deleting that issue leaves the
        // value in place.
        database.execSQL("CREATE TABLE IF NOT EXISTS `publications` (`display_description` TEXT, `display_name` TEXT, `name` TEXT, `locale` TEXT, `thumbnail_url` TEXT, `id` TEXT NOT NULL, `sort_index` INTEGER, `version` INTEGER, `current_issue_id` TEXT, `print_subscription_enabled` INTEGER, `free_consumable` INTEGER, `free_consumption_days` INTEGER, PRIMARY KEY(`id`))");
        database.execSQL("INSERT INTO `publications`(`id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `sort_index`, `version`, `current_issue_id`, `print_subscription_enabled`, `free_consumable`, `free_consumption_days`)\n" +
                "SELECT `id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `sort_index`, `version`, `current_issue_id`, `print_subscription_enabled`, `free_consumable`, `free_consumption_days`\n" +
                "FROM `publications_old`");
        database.execSQL("DROP TABLE `publications_old`;");
    }

    /**
     * Rebuilds subscriptions with a cascading reference to publications; deleting a subscription
     * in turn removes its properties.
     */
    private void recreateSubscriptions(androidx.sqlite.db.SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `subscriptions` RENAME TO `subscriptions_old`;");
        database.execSQL("CREATE TABLE IF NOT EXISTS `subscriptions` (`display_description` TEXT, `display_name` TEXT, `name` TEXT, `locale` TEXT, `thumbnail_url` TEXT, `product_id` TEXT, `id` TEXT NOT NULL, `period` TEXT, `unlocks_all_content_during_period` INTEGER, `sort_index` INTEGER, `hidden` INTEGER, `publication_id` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        database.execSQL("CREATE  INDEX `index_subscriptions_publication_id` ON `subscriptions` (`publication_id`)");
        database.execSQL("INSERT INTO `subscriptions`(`id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `period`, `unlocks_all_content_during_period`, `sort_index`, `hidden`, `publication_id`)\n" +
                "SELECT `id`, `display_description`, `display_name`, `name`, `locale`, `thumbnail_url`, `product_id`, `period`, `unlocks_all_content_during_period`, `sort_index`, `hidden`, `publication_id`\n" +
                "FROM `subscriptions_old`");
        database.execSQL("DROP TABLE `subscriptions_old`;");
    }

    /**
     * Rebuilds thumbnails so that each one is deleted with its issue or publication.
     */
    private void recreateThumbnails(androidx.sqlite.db.SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `thumbnails` RENAME TO `thumbnails_old`;");
        database.execSQL("CREATE TABLE IF NOT EXISTS `thumbnails` (`id` TEXT NOT NULL, `kind` TEXT, `url` TEXT, `issue_id` TEXT, `publication_id` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Two thumbnails collide only when both ids are set and equal, whatever their kind; a row
        // with either id NULL never collides.
        database.execSQL("CREATE UNIQUE INDEX `index_thumbnails_issue_id_publication_id` ON `thumbnails` (`issue_id`, `publication_id`)");
        database.execSQL("CREATE  INDEX `index_thumbnails_issue_id` ON `thumbnails` (`issue_id`)");
        database.execSQL("CREATE  INDEX `index_thumbnails_publication_id` ON `thumbnails` (`publication_id`)");
        database.execSQL("INSERT INTO `thumbnails`(`id`, `kind`, `url`, `issue_id`, `publication_id`)\n" +
                "SELECT `id`, `kind`, `url`, `issue_id`, `publication_id`\n" +
                "FROM `thumbnails_old`");
        database.execSQL("DROP TABLE `thumbnails_old`;");
    }

    /**
     * publication_id is both the primary key and the foreign key, so there is at most one settings
     * row per publication and it goes when that publication is deleted. No extra index is created
     * because the primary key already covers the column.
     */
    private void recreateTocSettings(androidx.sqlite.db.SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `toc_settings` RENAME TO `toc_settings_old`;");
        database.execSQL("CREATE TABLE IF NOT EXISTS `toc_settings` (`publication_id` TEXT NOT NULL, `page_labels_enabled` INTEGER, `style` TEXT, PRIMARY KEY(`publication_id`), FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        database.execSQL("INSERT INTO `toc_settings`(`publication_id`, `page_labels_enabled`, `style`)\n" +
                "SELECT `publication_id`, `page_labels_enabled`, `style`\n" +
                "FROM `toc_settings_old`");
        database.execSQL("DROP TABLE `toc_settings_old`;");
    }

    @Override
    public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
        // Enforcement stays off while tables are renamed, dropped and refilled. Dropping an _old
        // table then does not delete or check the rows that reference it, and copied rows are not
        // checked against parents that have not been rebuilt yet.
        database.execSQL("PRAGMA foreign_keys=OFF;");
        // A rename then leaves other tables' references as written, so they keep naming the new
        // table and not its dropped _old copy.
        database.execSQL("PRAGMA legacy_alter_table=ON;");
        // The order of the calls is free only while enforcement is off and renames keep
        // references. Assets are rebuilt before the issues they reference.
        recreateAssets(database);
        recreateIssues(database);
        recreateContentBundles(database);
        recreatePreviewIssues(database);
        recreatePromoContents(database);
        recreateProperties(database);
        recreatePublications(database);
        recreateSubscriptions(database);
        recreateThumbnails(database);
        recreateTocSettings(database);
        // Enforcement is back on for later work on this connection, so the ON DELETE CASCADE
        // clauses now apply.
        database.execSQL("PRAGMA foreign_keys=ON;");
    }

}
