/*
 * Adds the nullable receipt_info text column to trip_table for the 16→17 step.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_16_17_Impl : Migration {
  public constructor() : super(16, 17)

  public override fun migrate(connection: SQLiteConnection): Unit {
    // Existing rows read null in it until something writes a value.
    connection.execSQL("ALTER TABLE `trip_table` ADD COLUMN `receipt_info` TEXT DEFAULT null")
  }
}
