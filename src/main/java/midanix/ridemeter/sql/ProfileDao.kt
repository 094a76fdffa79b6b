package midanix.ridemeter.sql

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.Profile

@Dao
interface ProfileDao {
    @Query("SELECT * FROM Profile")
    fun getAllItems(): Flow<List<Profile>>

    @Query("SELECT * FROM Profile WHERE id = :itemId")
    fun getItemById(itemId: String): Flow<Profile?>

    /**
     * Replaces a stored profile with the same id: the signed-in user and the fleet members are
     * stored again on every fetch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: Profile)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertList(item: List<Profile>)

    @Update
    suspend fun update(item: Profile)

    @Query("DELETE FROM Profile")
    suspend fun deleteAllItems()
}
