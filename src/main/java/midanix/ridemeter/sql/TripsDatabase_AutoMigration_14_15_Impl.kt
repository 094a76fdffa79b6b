/*
 * Adds was_guidance_used to trip_table for the 14→15 step with one ALTER TABLE.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_14_15_Impl : Migration {
  public constructor() : super(14, 15)

  public override fun migrate(connection: SQLiteConnection): Unit {
    // The false default fills this NOT NULL column for every row already present.
    connection.execSQL("ALTER TABLE `trip_table` ADD COLUMN `was_guidance_used` INTEGER NOT NULL DEFAULT false")
  }
}
