/*
 * Adds the nullable internal_note text column to trip_table for the 18→19 step.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_18_19_Impl : Migration {
  public constructor() : super(18, 19)

  public override fun migrate(connection: SQLiteConnection): Unit {
    // Every existing row starts with null in it, since the default is null.
    connection.execSQL("ALTER TABLE `trip_table` ADD COLUMN `internal_note` TEXT DEFAULT null")
  }
}
