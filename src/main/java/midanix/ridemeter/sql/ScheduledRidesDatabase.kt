package midanix.ridemeter.sql

import androidx.room.RoomDatabase

/**
 * Room builds the concrete subclass, and this class names the database and its DAO.
 */
abstract class ScheduledRidesDatabase : RoomDatabase() {
    abstract fun scheduledRidesDao(): ScheduledRidesDao
}
