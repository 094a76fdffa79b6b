/*
 * Adds trip_wait_intervals to trip_table for the 17→18 step with one ALTER TABLE.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_17_18_Impl : Migration {
  public constructor() : super(17, 18)

  public override fun migrate(connection: SQLiteConnection): Unit {
    // Rows already present get the text '[]' rather than null, while the column itself stays
    // nullable.
    connection.execSQL("ALTER TABLE `trip_table` ADD COLUMN `trip_wait_intervals` TEXT DEFAULT '[]'")
  }
}
