/*
 * Declares the Room reads and writes for the Dispatch table: observable queries by target user, by
 * dirty flag and by id, plus suspending insert and update.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.Dispatch

@Dao
interface DispatchDao {
    /**
     * The Flow emits again whenever the Dispatch table changes.
     */
    @Query("SELECT * FROM Dispatch WHERE target_user_id = :currentUserId")
    fun getDispatchesThatMatchTargetUser(currentUserId: String): Flow<List<Dispatch>>

    /**
     * Feeds the repository's sync collector; each write that changes the table makes this query
     * emit the full dirty list again.
     */
    @Query("SELECT * FROM Dispatch WHERE is_dirty = true")
    fun getAllDirtyItems(): Flow<List<Dispatch>>

    @Query("SELECT * FROM Dispatch WHERE id = :itemId LIMIT 1")
    fun getItemById(itemId: String): Flow<Dispatch>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: Dispatch)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(item: Dispatch)
}
