/*
 * Rebuilds trip_table for the 4→5 step so that _id becomes INTEGER PRIMARY KEY AUTOINCREMENT and
 * fees drops NOT NULL but keeps its '[]' default. Rows go into _new_trip_table, the old table is
 * dropped and the new one renamed.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_4_5_Impl : Migration {
  public constructor() : super(4, 5)

  public override fun migrate(connection: SQLiteConnection): Unit {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_trip_table` (`meters` REAL NOT NULL, `end_date` INTEGER NOT NULL, `start_date` INTEGER NOT NULL, `fare_info` TEXT, `fees` TEXT DEFAULT '[]', `locations` TEXT NOT NULL, `server_id` INTEGER, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
    // _id values are copied as they are, so with AUTOINCREMENT a table holding ids 1, 2 and 5
    // gives the next inserted row 6.
    connection.execSQL("INSERT INTO `_new_trip_table` (`meters`,`end_date`,`start_date`,`fare_info`,`fees`,`locations`,`server_id`,`_id`) SELECT `meters`,`end_date`,`start_date`,`fare_info`,`fees`,`locations`,`server_id`,`_id` FROM `trip_table`")
    connection.execSQL("DROP TABLE `trip_table`")
    connection.execSQL("ALTER TABLE `_new_trip_table` RENAME TO `trip_table`")
  }
}
