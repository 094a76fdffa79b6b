/*
 * Adds the nullable encoded_polyline_locations text column to trip_table for the 5→6 step.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_5_6_Impl : Migration {
  public constructor() : super(5, 6)

  public override fun migrate(connection: SQLiteConnection): Unit {
    // It starts NULL in every row, and MIGRATION_6_7 then fills it from the locations JSON.
    connection.execSQL("ALTER TABLE `trip_table` ADD COLUMN `encoded_polyline_locations` TEXT DEFAULT NULL")
  }
}
