/*
 * Moves custom_fare_table from version 5 to 6 with the same rebuild steps: create a new table,
 * copy the rows, drop the old table and rename the new one.
 */
package midanix.ridemeter.sql;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ClassNameDiffersFromFileName", "FieldCanBeLocal"})
final class FareDatabase_AutoMigration_5_6_Impl extends Migration {
  public FareDatabase_AutoMigration_5_6_Impl() {
    super(/* startVersion = */ 5, /* endVersion = */ 6);
  }

  @Override
  public void migrate(final SupportSQLiteDatabase db) {
    // cancellation_fee is declared without NOT NULL, so after this step it may hold null.
    db.execSQL("CREATE TABLE IF NOT EXISTS `_new_custom_fare_table` (`base` REAL NOT NULL, `minute_rate` REAL NOT NULL, `safe_ride_fee` REAL NOT NULL, `minimum_fare` REAL NOT NULL, `cancellation_fee` REAL, `metric` INTEGER NOT NULL, `display_name` TEXT, `mile_rate` REAL NOT NULL, `taxRate` REAL NOT NULL DEFAULT 0, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
    db.execSQL("INSERT INTO `_new_custom_fare_table` (`base`,`minute_rate`,`safe_ride_fee`,`minimum_fare`,`cancellation_fee`,`metric`,`display_name`,`mile_rate`,`taxRate`,`_id`) SELECT `base`,`minute_rate`,`safe_ride_fee`,`minimum_fare`,`cancellation_fee`,`metric`,`display_name`,`mile_rate`,`taxRate`,`_id` FROM `custom_fare_table`");
    // The drop comes only after the copy. The rename follows the drop because the name must be
    // free.
    db.execSQL("DROP TABLE `custom_fare_table`");
    db.execSQL("ALTER TABLE `_new_custom_fare_table` RENAME TO `custom_fare_table`");
  }
}
