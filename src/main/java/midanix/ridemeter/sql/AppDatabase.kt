/*
 * Declares the main Room database with eight DAO accessors and a hand-written 2→3 migration. The
 * migration drops the Template table and rebuilds PlaceHistoryItem by copying its rows into a new
 * table, then swapping the names.
 */
package midanix.ridemeter.sql

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

abstract class AppDatabase : RoomDatabase() {
    abstract fun dispatchDao(): DispatchDao
    abstract fun faresDao(): FaresDao
    abstract fun feeLineItemDao(): FeeLineItemDao
    abstract fun profileDao(): ProfileDao
    abstract fun tripsDao(): TripsDao
    abstract fun rideServicesDao(): RideServiceDao
    abstract fun placeHistoryItemDao(): PlaceHistoryItemDao
    abstract fun scheduledRidesDao(): ScheduledRidesDao

    companion object {
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS Template")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS PlaceHistoryItem_new (
                        id TEXT NOT NULL PRIMARY KEY,
                        name TEXT,
                        placeID TEXT,
                        coordinate TEXT NOT NULL,
                        created_at INTEGER NOT NULL,
                        last_used_at INTEGER NOT NULL DEFAULT 0,
                        formattedAddress TEXT
                    )
                    """.trimIndent(),
                )
                // COALESCE turns any null last_used_at into 0, because the new column is NOT NULL
                // and a single null row would abort the copy.
                db.execSQL(
                    """
                    INSERT INTO PlaceHistoryItem_new (id, name, placeID, coordinate, created_at, last_used_at, formattedAddress)
                    SELECT id, name, placeID, coordinate, created_at, COALESCE(last_used_at, 0), formattedAddress
                    FROM PlaceHistoryItem
                    """.trimIndent(),
                )
                // The old table is dropped only after the copy has finished, and the rename gives
                // the new table the original name that the entity expects.
                db.execSQL("DROP TABLE PlaceHistoryItem")
                db.execSQL("ALTER TABLE PlaceHistoryItem_new RENAME TO PlaceHistoryItem")
            }
        }
    }
}
