/*
 * Moves the schema from version 1 to 2 by adding last_used_at to PlaceHistoryItem; existing rows
 * get 0 from the default.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `PlaceHistoryItem` ADD COLUMN `last_used_at` INTEGER NOT NULL DEFAULT 0")
    }
}
