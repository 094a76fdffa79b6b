/*
 * Declares Room access to the RideService table: insert or replace a row, watch all rows as a
 * Flow, and delete every row.
 */
package midanix.ridemeter.sql

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.RideService

@Dao
interface RideServiceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRideService(rideService: RideService)

    @Query("Select * from rideservice")
    fun getRideServiceFlow(): Flow<List<RideService>>

    @Query("DELETE FROM rideservice")
    fun deleteAllRideServices()
}
