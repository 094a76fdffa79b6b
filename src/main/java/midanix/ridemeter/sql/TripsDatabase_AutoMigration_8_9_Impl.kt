/*
 * Rebuilds trip_table for the 8→9 step, turning _id from an INTEGER AUTOINCREMENT key into a TEXT
 * NOT NULL primary key, while all other columns keep their types.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_8_9_Impl : Migration {
  public constructor() : super(8, 9)

  public override fun migrate(connection: SQLiteConnection): Unit {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_trip_table` (`meters` REAL NOT NULL, `end_date` INTEGER NOT NULL, `start_date` INTEGER NOT NULL, `fare_info` TEXT, `fees` TEXT DEFAULT '[]', `encoded_polyline_locations` TEXT, `server_id` INTEGER, `_id` TEXT NOT NULL, PRIMARY KEY(`_id`))")
    // Copied integer ids are stored as text under the new column's TEXT affinity, so an _id of 42
    // becomes '42', and new rows must now supply their own _id.
    connection.execSQL("INSERT INTO `_new_trip_table` (`meters`,`end_date`,`start_date`,`fare_info`,`fees`,`encoded_polyline_locations`,`server_id`,`_id`) SELECT `meters`,`end_date`,`start_date`,`fare_info`,`fees`,`encoded_polyline_locations`,`server_id`,`_id` FROM `trip_table`")
    connection.execSQL("DROP TABLE `trip_table`")
    connection.execSQL("ALTER TABLE `_new_trip_table` RENAME TO `trip_table`")
  }
}
