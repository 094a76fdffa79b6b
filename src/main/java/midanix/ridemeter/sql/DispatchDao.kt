/*
 * Declares Room queries on the Dispatch table: the reads return Flows that emit again whenever the
 * table changes, and inserts, updates and the bulk delete are suspending writes.
 */
package midanix.ridemeter.sql

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.Dispatch

@Dao
interface DispatchDao {
    @Query("SELECT * FROM Dispatch where is_dirty=1")
    fun getAllDirtyItems(): Flow<List<Dispatch>>

    /**
     * Emits null when no row has this id.
     */
    @Query("SELECT * FROM Dispatch where id = :itemId")
    fun getItemById(itemId: String): Flow<Dispatch?>

    @Query("SELECT * FROM Dispatch where target_user_id = :currentUserId")
    fun getDispatchesThatMatchTargetUser(currentUserId: String): Flow<List<Dispatch>>

    /**
     * REPLACE makes inserting an existing id overwrite that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: Dispatch)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(item: Dispatch)

    @Query("delete from Dispatch")
    suspend fun deleteAllDispatches()
}
