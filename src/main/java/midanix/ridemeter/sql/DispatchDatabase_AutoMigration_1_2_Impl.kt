/*
 * Moves Dispatch from version 1 to 2 by adding is_dirty, which existing rows receive as false.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class DispatchDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `Dispatch` ADD COLUMN `is_dirty` INTEGER NOT NULL DEFAULT false")
    }
}
