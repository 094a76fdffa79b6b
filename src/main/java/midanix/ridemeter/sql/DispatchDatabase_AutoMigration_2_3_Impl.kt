/*
 * Moves Dispatch from version 2 to 3 by adding the destination duration and distance columns; both
 * are nullable, so existing rows hold null.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class DispatchDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `Dispatch` ADD COLUMN `destination_dispatch_duration` TEXT DEFAULT NULL")
        connection.execSQL("ALTER TABLE `Dispatch` ADD COLUMN `destination_distance_meters` INTEGER DEFAULT NULL")
    }
}
