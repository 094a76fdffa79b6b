package midanix.ridemeter.sql

import androidx.room.RoomDatabase

/**
 * Declares no DAOs, so it exposes only RoomDatabase's own API.
 */
abstract class FareDatabase : RoomDatabase() {
}
