/*
 * Room database for the Profile table at schema version 4, with exported schemas.
 */
package midanix.ridemeter.sql

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import midanix.ridemeter.models.Profile

/**
 * Each step is generated from the exported schemas, so a version 1 store upgrades by running 1→2,
 * 2→3 and 3→4 in order.
 */
@Database(entities = [Profile::class], version = 4, exportSchema = true, autoMigrations = [
    AutoMigration(from = 1, to = 2), AutoMigration(from = 2, to = 3), AutoMigration(from = 3, to = 4)])
abstract class ProfileDatabase : RoomDatabase() {
    abstract fun profileDao(): ProfileDao
}
