/*
 * Moves schema 1 to 2 by rebuilding RideService: create the new table, copy every row by column
 * name, drop the old table and rename the new one into place. All six columns become NOT NULL, so
 * any copied NULL makes the insert fail.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

public class RideServiceDatabase_AutoMigration_1_2_Impl : Migration {
  public constructor() : super(1, 2)

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_RideService` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `selectedFareIndex` INTEGER NOT NULL, `name` TEXT NOT NULL, `serviceName` TEXT NOT NULL, `options` TEXT NOT NULL, `isCustom` INTEGER NOT NULL)")
    connection.execSQL("INSERT INTO `_new_RideService` (`id`,`selectedFareIndex`,`name`,`serviceName`,`options`,`isCustom`) SELECT `id`,`selectedFareIndex`,`name`,`serviceName`,`options`,`isCustom` FROM `RideService`")
    connection.execSQL("DROP TABLE `RideService`")
    connection.execSQL("ALTER TABLE `_new_RideService` RENAME TO `RideService`")
  }
}
