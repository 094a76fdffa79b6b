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
     * A trip whose primary key already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTrip(trip: Trip)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTrips(trips: List<Trip>)

    @Query("SELECT * FROM trip ORDER BY fare_start_time DESC")
    fun getTripsFlow(): Flow<List<Trip>>

    @Query("SELECT * FROM trip ORDER BY fare_start_time DESC")
    fun getTrips(): List<Trip>

    /**
     * Rows are matched by primary key; trips not in the table are ignored.
     */
    @Delete
    fun deleteTrips(fares: Set<Trip>)

    @Query("SELECT * FROM trip WHERE id = :id")
    fun getTripFlow(id: String): Flow<Trip?>

    @Query("SELECT * FROM trip WHERE id = :id")
    fun getTrip(id: String): Trip
    @Query("DELETE FROM trip")
    fun deleteAllTrips()

    /**
     * Trips not yet flagged as uploaded are kept.
     */
    @Query("DELETE FROM trip WHERE uploaded = 1")
    fun deleteUploadedTrips()
}
