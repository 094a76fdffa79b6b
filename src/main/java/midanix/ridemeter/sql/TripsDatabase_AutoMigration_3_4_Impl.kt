/*
 * Adds the nullable integer server_id column to trip_table for the 3→4 step.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_3_4_Impl : Migration {
  public constructor() : super(3, 4)

  public override fun migrate(connection: SQLiteConnection): Unit {
    // Existing rows start with NULL, which MIGRATION_10_11 later treats as rows to keep.
    connection.execSQL("ALTER TABLE `trip_table` ADD COLUMN `server_id` INTEGER DEFAULT NULL")
  }
}
