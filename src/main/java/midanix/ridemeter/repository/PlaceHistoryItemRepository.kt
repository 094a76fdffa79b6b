/*
 * Passes place history reads and writes straight to the DAO, exposing all items as a Flow; one
 * shared instance is created lazily from the SQLite database's DAO.
 */
package midanix.ridemeter.repository

import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.sql.PlaceHistoryItemDao
import midanix.ridemeter.sql.SqliteUtils

class PlaceHistoryItemRepository(
  private val placeHistoryItemDao: PlaceHistoryItemDao
) {
  suspend fun insertItem(item: PlaceHistoryItem) {
    placeHistoryItemDao.insert(item)
  }

  fun getAllItems(): Flow<List<PlaceHistoryItem>> {
    return placeHistoryItemDao.getAllItems()
  }

  /**
   * Defaults to the current time in epoch milliseconds.
   */
  suspend fun updateLastUsedAt(itemId: String, timestamp: Long = System.currentTimeMillis()) {
    placeHistoryItemDao.updateLastUsedAt(itemId, timestamp)
  }

  companion object {
    @Volatile
    private var instance: PlaceHistoryItemRepository? = null

    fun getInstance(): PlaceHistoryItemRepository {
      // The volatile field is rechecked inside the lock so concurrent first calls create one
      // instance.
      return instance ?: synchronized(this) {
        instance ?: PlaceHistoryItemRepository(
          SqliteUtils.getInstance().database.placeHistoryItemDao()
        ).also { instance = it }
      }
    }
  }
}
