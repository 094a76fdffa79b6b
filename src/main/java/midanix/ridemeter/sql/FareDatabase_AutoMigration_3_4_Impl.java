/*
 * Moves custom_fare_table from version 3 to 4 by rebuilding it. A new table is created with the
 * target columns, the rows are copied across, the old table is dropped and the new one is renamed,
 * and then the DeleteColumnMigration spec runs.
 */
package midanix.ridemeter.sql;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ClassNameDiffersFromFileName", "FieldCanBeLocal"})
final class FareDatabase_AutoMigration_3_4_Impl extends Migration {
  // Spec callback that runs additional work after the migration.
  private final AutoMigrationSpec callback = new DeleteColumnMigration();

  public FareDatabase_AutoMigration_3_4_Impl() {
    super(/* startVersion = */ 3, /* endVersion = */ 4);
  }

  @Override
  public void migrate(final SupportSQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS `_new_custom_fare_table` (`base` REAL NOT NULL, `minute_rate` REAL NOT NULL, `safe_ride_fee` REAL NOT NULL, `minimum_fare` REAL NOT NULL, `cancellation_fee` REAL NOT NULL, `metric` INTEGER NOT NULL, `display_name` TEXT, `mile_rate` REAL NOT NULL, `taxRate` REAL NOT NULL DEFAULT 0, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
    // Copies only the listed columns, so any other column in the old table is dropped. _id is
    // copied, so row ids survive.
    db.execSQL("INSERT INTO `_new_custom_fare_table` (`base`,`minute_rate`,`safe_ride_fee`,`minimum_fare`,`cancellation_fee`,`metric`,`display_name`,`mile_rate`,`taxRate`,`_id`) SELECT `base`,`minute_rate`,`safe_ride_fee`,`minimum_fare`,`cancellation_fee`,`metric`,`display_name`,`mile_rate`,`taxRate`,`_id` FROM `custom_fare_table`");
    db.execSQL("DROP TABLE `custom_fare_table`");
    db.execSQL("ALTER TABLE `_new_custom_fare_table` RENAME TO `custom_fare_table`");
    // Runs after the rename, so the spec sees the final custom_fare_table.
    callback.onPostMigrate(db);
  }
}
