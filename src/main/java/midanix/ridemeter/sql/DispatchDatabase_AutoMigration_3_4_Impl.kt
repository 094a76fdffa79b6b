/*
 * Moves Dispatch from version 3 to 4 by adding the nullable notes_for_driver column, which is null
 * for existing rows.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class DispatchDatabase_AutoMigration_3_4_Impl : Migration(3, 4) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `Dispatch` ADD COLUMN `notes_for_driver` TEXT DEFAULT null")
    }
}
