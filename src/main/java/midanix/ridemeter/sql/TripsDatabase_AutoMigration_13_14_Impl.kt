/*
 * Rebuilds trip_table for the 13→14 step to add stripe_account_checkout_sessions: it creates
 * _new_trip_table with the full target schema, copies every row, drops the old table and renames
 * the new one into place. The order matters, since the rename would clash with trip_table while it
 * still exists.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantBackticks"])
public class TripsDatabase_AutoMigration_13_14_Impl : Migration {
  public constructor() : super(13, 14)

  public override fun migrate(connection: SQLiteConnection): Unit {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_trip_table` (`meters` REAL NOT NULL, `end_date` INTEGER NOT NULL, `start_date` INTEGER NOT NULL, `fare_info` TEXT, `fees` TEXT DEFAULT '[]', `encoded_polyline_locations` TEXT, `server_id` INTEGER, `dirty` INTEGER NOT NULL DEFAULT true, `stripe_checkout_url` TEXT DEFAULT null, `is_paid` INTEGER NOT NULL DEFAULT false, `stripe_account_checkout_sessions` TEXT DEFAULT null, `_id` TEXT NOT NULL, PRIMARY KEY(`_id`))")
    // The copy names ten columns and leaves out stripe_account_checkout_sessions, so each copied
    // row takes that column's null default.
    connection.execSQL("INSERT INTO `_new_trip_table` (`meters`,`end_date`,`start_date`,`fare_info`,`fees`,`encoded_polyline_locations`,`server_id`,`dirty`,`stripe_checkout_url`,`is_paid`,`_id`) SELECT `meters`,`end_date`,`start_date`,`fare_info`,`fees`,`encoded_polyline_locations`,`server_id`,`dirty`,`stripe_checkout_url`,`is_paid`,`_id` FROM `trip_table`")
    connection.execSQL("DROP TABLE `trip_table`")
    connection.execSQL("ALTER TABLE `_new_trip_table` RENAME TO `trip_table`")
  }
}
