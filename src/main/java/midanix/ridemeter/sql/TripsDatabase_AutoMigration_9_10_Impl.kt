/*
 * Adds dirty to trip_table for the 9→10 step with one ALTER TABLE.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_9_10_Impl : Migration {
  public constructor() : super(9, 10)

  public override fun migrate(connection: SQLiteConnection): Unit {
    // Every existing row starts with dirty true, the default that NOT NULL requires here.
    connection.execSQL("ALTER TABLE `trip_table` ADD COLUMN `dirty` INTEGER NOT NULL DEFAULT true")
  }
}
