/*
 * Moves schema 2 to 3 with the same create, copy, drop and rename sequence. The only layout change
 * is that isCustom loses NOT NULL, so existing values copy unchanged and later rows may store NULL
 * there.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

public class RideServiceDatabase_AutoMigration_2_3_Impl : Migration {
  public constructor() : super(2, 3)

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_RideService` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `selectedFareIndex` INTEGER NOT NULL, `name` TEXT NOT NULL, `serviceName` TEXT NOT NULL, `options` TEXT NOT NULL, `isCustom` INTEGER)")
    connection.execSQL("INSERT INTO `_new_RideService` (`id`,`selectedFareIndex`,`name`,`serviceName`,`options`,`isCustom`) SELECT `id`,`selectedFareIndex`,`name`,`serviceName`,`options`,`isCustom` FROM `RideService`")
    connection.execSQL("DROP TABLE `RideService`")
    connection.execSQL("ALTER TABLE `_new_RideService` RENAME TO `RideService`")
  }
}
