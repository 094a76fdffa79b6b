/*
 * Declares a Room database whose only accessor is the Dispatch DAO.
 */
package midanix.ridemeter.sql

import androidx.room.RoomDatabase

abstract class DispatchDatabase : RoomDatabase() {
    abstract fun dispatchDao(): DispatchDao
}
