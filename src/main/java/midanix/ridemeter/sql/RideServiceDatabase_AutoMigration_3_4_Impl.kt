/*
 * Moves schema 3 to 4 with the same create, copy, drop and rename sequence. serviceName now allows
 * NULL, and the resulting layout matches the one createAllTables builds and onValidateSchema
 * expects.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

public class RideServiceDatabase_AutoMigration_3_4_Impl : Migration {
  public constructor() : super(3, 4)

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_RideService` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `selectedFareIndex` INTEGER NOT NULL, `name` TEXT NOT NULL, `serviceName` TEXT, `options` TEXT NOT NULL, `isCustom` INTEGER)")
    connection.execSQL("INSERT INTO `_new_RideService` (`id`,`selectedFareIndex`,`name`,`serviceName`,`options`,`isCustom`) SELECT `id`,`selectedFareIndex`,`name`,`serviceName`,`options`,`isCustom` FROM `RideService`")
    // Dropping before the rename frees the RideService name for the new table.
    connection.execSQL("DROP TABLE `RideService`")
    connection.execSQL("ALTER TABLE `_new_RideService` RENAME TO `RideService`")
  }
}
