/*
 * Room database holding only the Dispatch table and handing out its DAO.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import midanix.ridemeter.models.Dispatch

/**
 * AutoMigration needs exportSchema, since Room compares the exported schema files of each version.
 */
@Database(entities = [Dispatch::class], version = 3, exportSchema = true, autoMigrations = [
    AutoMigration(from = 1, to = 2), AutoMigration(from = 2, to = 3)])
abstract class DispatchDatabase : RoomDatabase() {
    abstract fun dispatchDao(): DispatchDao
}
