package midanix.ridemeter.sql

import androidx.room.Database
import androidx.room.RoomDatabase
import midanix.ridemeter.models.Profile

/**
 * Changing Profile columns needs a version bump and a migration.
 */
@Database(entities = [Profile::class], version = 1, exportSchema = false)
abstract class ProfileDatabase : RoomDatabase() {
    abstract fun profileDao(): ProfileDao
}
