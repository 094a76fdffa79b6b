/*
 * Rebuilds trip_table for the 7→8 step without the locations column, then runs the
 * DeleteLocationsAutoMigration callback. Rows are copied into _new_trip_table by naming every kept
 * column, so locations is left behind and its data is gone once the old table is dropped; the
 * route survives only in encoded_polyline_locations, filled by MIGRATION_6_7.
 */
package midanix.ridemeter.sql

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_7_8_Impl : Migration {
  private val callback: AutoMigrationSpec

  public constructor() : super(7, 8) {
    callback = TripsDatabase.Companion.DeleteLocationsAutoMigration()
  }

  public override fun migrate(connection: SQLiteConnection): Unit {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_trip_table` (`meters` REAL NOT NULL, `end_date` INTEGER NOT NULL, `start_date` INTEGER NOT NULL, `fare_info` TEXT, `fees` TEXT DEFAULT '[]', `encoded_polyline_locations` TEXT, `server_id` INTEGER, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
    connection.execSQL("INSERT INTO `_new_trip_table` (`meters`,`end_date`,`start_date`,`fare_info`,`fees`,`encoded_polyline_locations`,`server_id`,`_id`) SELECT `meters`,`end_date`,`start_date`,`fare_info`,`fees`,`encoded_polyline_locations`,`server_id`,`_id` FROM `trip_table`")
    connection.execSQL("DROP TABLE `trip_table`")
    connection.execSQL("ALTER TABLE `_new_trip_table` RENAME TO `trip_table`")
    // The callback runs last, after the rename has put the new table in place.
    callback.onPostMigrate(connection)
  }
}
