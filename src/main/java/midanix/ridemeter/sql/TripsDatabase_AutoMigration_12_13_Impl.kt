/*
 * Adds is_paid to trip_table for the 12→13 step with a single ALTER TABLE.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_12_13_Impl : Migration {
  public constructor() : super(12, 13)

  public override fun migrate(connection: SQLiteConnection): Unit {
    // NOT NULL needs a default for rows already present, so each of them starts with is_paid
    // false.
    connection.execSQL("ALTER TABLE `trip_table` ADD COLUMN `is_paid` INTEGER NOT NULL DEFAULT false")
  }
}
