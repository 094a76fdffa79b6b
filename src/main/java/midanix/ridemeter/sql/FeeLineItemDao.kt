/*
 * Keeps FeeLineItem rows: writes suspend, while getAllItems streams the whole table sorted by name
 * and emits again after each change.
 */
package midanix.ridemeter.sql

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.FeeLineItem

@Dao
interface FeeLineItemDao {
    /**
     * A duplicate id overwrites the stored item instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: FeeLineItem)

    @Update
    suspend fun update(item: FeeLineItem)

    @Delete
    suspend fun delete(item: FeeLineItem)

    @Query("SELECT * FROM FeeLineItem ORDER BY name ASC")
    fun getAllItems(): Flow<List<FeeLineItem>>

    @Query("DELETE FROM FeeLineItem")
    suspend fun deleteAllFeeLineItems()
}
