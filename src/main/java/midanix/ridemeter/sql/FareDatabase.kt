package midanix.ridemeter.sql

import androidx.room.RoomDatabase

/**
 * Holds only the custom fare table.
 */
abstract class FareDatabase : RoomDatabase() {
    abstract fun faresDao(): FaresDao
}
