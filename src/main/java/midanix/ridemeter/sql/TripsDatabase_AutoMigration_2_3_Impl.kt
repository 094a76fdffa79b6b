/*
 * Adds the fees column to trip_table for the 2→3 step with one ALTER TABLE.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_2_3_Impl : Migration {
  public constructor() : super(2, 3)

  public override fun migrate(connection: SQLiteConnection): Unit {
    // Each existing row gets '[]', which satisfies NOT NULL; the 4→5 rebuild later drops NOT NULL
    // and keeps this default.
    connection.execSQL("ALTER TABLE `trip_table` ADD COLUMN `fees` TEXT NOT NULL DEFAULT '[]'")
  }
}
