/*
 * Stores places and upserts them by id, with a separate call that stamps the last use.
 */
package midanix.ridemeter.sql

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.PlaceHistoryItem

@Dao
interface PlaceHistoryItemDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: PlaceHistoryItem)

    @Query("UPDATE PlaceHistoryItem SET last_used_at = :timestamp WHERE id = :itemId")
    suspend fun updateLastUsedAt(itemId: String, timestamp: Long)

    /**
     * Recency first: last_used_at 500 sorts above 0, and a null counts as 0. Ties fall back to the
     * newest created_at.
     */
    @Query("SELECT * FROM PlaceHistoryItem ORDER BY COALESCE(last_used_at, 0) DESC, created_at DESC")
    fun getAllItems(): Flow<List<PlaceHistoryItem>>
}
