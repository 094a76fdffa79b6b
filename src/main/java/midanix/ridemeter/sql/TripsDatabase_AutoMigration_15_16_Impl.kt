/*
 * Adds is_from_trip_estimate to trip_table for the 15→16 step with one ALTER TABLE.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_15_16_Impl : Migration {
  public constructor() : super(15, 16)

  public override fun migrate(connection: SQLiteConnection): Unit {
    // Rows already present get the false default, which the NOT NULL constraint requires.
    connection.execSQL("ALTER TABLE `trip_table` ADD COLUMN `is_from_trip_estimate` INTEGER NOT NULL DEFAULT false")
  }
}
