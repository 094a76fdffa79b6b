/*
 * Room database for the PlaceHistoryItem table at schema version 2; it declares no autoMigrations
 * and exports no schema.
 */
package midanix.ridemeter.sql

import androidx.room.Database
import androidx.room.RoomDatabase
import midanix.ridemeter.models.PlaceHistoryItem

@Database(entities = [PlaceHistoryItem::class], version = 2, exportSchema = false)
abstract class PlaceHistoryItemDatabase : RoomDatabase() {
    abstract fun placeHistoryItemDao(): PlaceHistoryItemDao
}
