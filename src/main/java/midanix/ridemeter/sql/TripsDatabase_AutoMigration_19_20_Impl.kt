/*
 * Adds three nullable text columns, payment_method, start_timestamp_tz and end_timestamp_tz, to
 * trip_table for the 19→20 step.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_19_20_Impl : Migration {
  public constructor() : super(19, 20)

  public override fun migrate(connection: SQLiteConnection): Unit {
    // Each statement adds one column, and existing rows read null in all three.
    connection.execSQL("ALTER TABLE `trip_table` ADD COLUMN `payment_method` TEXT DEFAULT null")
    connection.execSQL("ALTER TABLE `trip_table` ADD COLUMN `start_timestamp_tz` TEXT DEFAULT null")
    connection.execSQL("ALTER TABLE `trip_table` ADD COLUMN `end_timestamp_tz` TEXT DEFAULT null")
  }
}
