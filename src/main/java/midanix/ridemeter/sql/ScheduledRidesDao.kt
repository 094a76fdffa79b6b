/*
 * Room DAO for ScheduledRide rows: it can observe all rows as a Flow, insert one or many, delete
 * all, or replace everything.
 */
package midanix.ridemeter.sql

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.ScheduledRide

@Dao
interface ScheduledRidesDao {

    @Query("SELECT * FROM ScheduledRide")
    fun getScheduledRidesFlow(): Flow<List<ScheduledRide>>

    @Insert
    suspend fun insertScheduledRide(ride: ScheduledRide)

    @Insert
    suspend fun insertScheduledRides(rides: List<ScheduledRide>)

    @Query("DELETE FROM ScheduledRide")
    suspend fun deleteAll()

    @Transaction
    suspend fun replaceAllScheduledRides(rides: List<ScheduledRide>) {
        deleteAll()
        insertScheduledRides(rides)
    }
}
