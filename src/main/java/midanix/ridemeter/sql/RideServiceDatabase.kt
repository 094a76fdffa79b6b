/*
 * Declares the Room database over the single RideService entity at schema version 4, with
 * auto-migrations for each step from 1 to 4 and JsonTypeConverters for its columns.
 */
package midanix.ridemeter.sql

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import midanix.ridemeter.models.RideService

@Database(entities = [RideService::class], version = 4, exportSchema = true, autoMigrations = [
    androidx.room.AutoMigration(from = 1, to = 2),androidx.room.AutoMigration(from = 2, to = 3),androidx.room.AutoMigration(from = 3, to = 4)])
@TypeConverters(JsonTypeConverters::class)
abstract class RideServiceDatabase : RoomDatabase() {
    abstract fun rideServicesDao(): RideServiceDao
}
