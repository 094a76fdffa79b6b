/*
 * Room queries and writes for trip_table. Inserts replace rows that share a primary key, list
 * reads come newest start_date first, and Flow variants re-emit whenever the table changes.
 */
package midanix.ridemeter.sql

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.Trip

@Dao
interface TripsDao {
    /**
     * REPLACE removes the conflicting row before inserting the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTrip(trip: Trip)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTrips(trips: List<Trip>)

    @Query("SELECT * FROM trip_table ORDER BY start_date DESC")
    fun getTripsFlow(): Flow<List<Trip>>

    @Query("SELECT * FROM trip_table ORDER BY start_date DESC")
    fun getTrips(): List<Trip>

    /**
     * Rows are matched on primary key; trips with no stored row are skipped.
     */
    @Delete
    fun deleteTrips(fares: Set<Trip>)

    /**
     * Emits null while no row has that _id.
     */
    @Query("SELECT * FROM trip_table WHERE _id = :id")
    fun getTripFlow(id: String): Flow<Trip?>

    @Query("SELECT * FROM trip_table WHERE _id = :id")
    fun getTrip(id: String): Trip
    @Query("DELETE FROM trip_table")
    fun deleteAllTrips()

    /**
     * Trips still dirty and without a server id are kept.
     */
    @Query("DELETE FROM trip_table WHERE dirty = 0 OR server_id IS NOT NULL")
    fun deleteUploadedTrips()
}
