/*
 * Moves Profile from version 2 to 3 by adding a nullable fcm_tokens column; existing rows get
 * NULL.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class ProfileDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `Profile` ADD COLUMN `fcm_tokens` TEXT DEFAULT NULL")
  }
}
