/*
 * Moves the schema from version 3 to 4 by adding two nullable columns, so existing
 * custom_fare_table and ScheduledRide rows read null there.
 */
package midanix.ridemeter.sql

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_3_4_Impl : Migration(3, 4) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `custom_fare_table` ADD COLUMN `distanceRounding` REAL DEFAULT null")
        connection.execSQL("ALTER TABLE `ScheduledRide` ADD COLUMN `pre_payment_status` TEXT DEFAULT NULL")
    }
}
