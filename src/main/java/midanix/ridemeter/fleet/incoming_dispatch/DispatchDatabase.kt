package midanix.ridemeter.fleet.incoming_dispatch

import androidx.room.Database
import androidx.room.RoomDatabase
import midanix.ridemeter.models.Dispatch

/**
 * Any change to the Dispatch entity requires raising version.
 */
@Database(entities = [Dispatch::class], version = 1, exportSchema = false)
abstract class DispatchDatabase : RoomDatabase() {
    abstract fun dispatchDao(): DispatchDao
}
