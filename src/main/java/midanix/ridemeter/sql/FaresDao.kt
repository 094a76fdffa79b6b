/*
 * Reads and writes custom_fare_table rows, split by the isFromFleet flag. A value of 0 selects the
 * user's own fares and 1 the fleet's, each sorted by minimum_fare ascending.
 */
package midanix.ridemeter.sql

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.Fare

@Dao
interface FaresDao {
    @Query("SELECT * FROM custom_fare_table WHERE isFromFleet = 0 ORDER BY minimum_fare")
    fun getFares(): List<Fare>

    /**
     * The Flow emits again whenever custom_fare_table changes.
     */
    @Query("SELECT * FROM custom_fare_table WHERE isFromFleet = 0 ORDER BY minimum_fare")
    fun getFareFlow(): Flow<List<Fare>>

    @Query("SELECT * FROM custom_fare_table WHERE isFromFleet = 1 ORDER BY minimum_fare")
    fun getFleetFareFlow(): Flow<List<Fare>>

    /**
     * REPLACE overwrites any stored row with the same _id primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFare(fare: Fare)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFares(fares: List<Fare>)

    @Query("DELETE FROM custom_fare_table WHERE isFromFleet = 1")
    fun deleteFleetFares()

    @Query("DELETE FROM custom_fare_table")
    fun deleteAllFares()
}
