package midanix.ridemeter.sql

import androidx.room.RoomDatabase

/**
 * Room builds the concrete subclass, and this class only names the database.
 */
abstract class ScheduledRidesDatabase : RoomDatabase()
