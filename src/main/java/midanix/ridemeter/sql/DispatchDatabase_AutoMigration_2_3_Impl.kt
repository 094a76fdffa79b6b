package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

class DispatchDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "ALTER TABLE `Dispatch` ADD COLUMN `destination_dispatch_duration` TEXT DEFAULT NULL")
        // Existing dispatches get null destination duration and distance until rewritten.
        SQLite.execSQL(connection, "ALTER TABLE `Dispatch` ADD COLUMN `destination_distance_meters` INTEGER DEFAULT NULL")
    }
}
