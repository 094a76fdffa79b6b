package midanix.ridemeter.sql

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.Profile

@Dao
interface ProfileDao {
    @Query("SELECT * FROM profiles")
    fun getAllItems(): Flow<List<Profile>>

    @Query("SELECT * FROM profiles WHERE _id = :itemId")
    fun getItemById(itemId: String): Flow<Profile?>

    /**
     * No conflict strategy, so an existing _id aborts with a constraint error.
     */
    @Insert
    suspend fun insert(item: Profile)

    /**
     * One duplicate _id aborts the whole list.
     */
    @Insert
    suspend fun insertList(item: List<Profile>)

    @Update
    suspend fun update(item: Profile)

    @Query("DELETE FROM profiles")
    suspend fun deleteAllItems()
}
