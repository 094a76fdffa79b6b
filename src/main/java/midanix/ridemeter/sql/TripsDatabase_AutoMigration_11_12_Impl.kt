/*
 * Adds the nullable stripe_checkout_url column to trip_table in one ALTER TABLE, stepping the
 * schema from 11 to 12.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_11_12_Impl : Migration {
  public constructor() : super(11, 12)

  public override fun migrate(connection: SQLiteConnection): Unit {
    // Existing rows get NULL here.
    connection.execSQL("ALTER TABLE `trip_table` ADD COLUMN `stripe_checkout_url` TEXT DEFAULT NULL")
  }
}
