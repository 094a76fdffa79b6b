package midanix.ridemeter.repository

import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.sql.FeeLineItemDao
import midanix.ridemeter.sql.SqliteUtils

class FeeLineItemRepository(private val feeLineItemDao: FeeLineItemDao) {

    // Insert a new item
    suspend fun insertItem(item: FeeLineItem) {
        feeLineItemDao.insert(item)
    }

    // Update an existing item
    suspend fun updateItem(item: FeeLineItem) {
        feeLineItemDao.update(item)
    }

    // Delete an item
    suspend fun deleteItem(item: FeeLineItem) {
        feeLineItemDao.delete(item)
    }

    // Get a Flow of all fee line items
    fun getAllFeeLineItems(): Flow<List<FeeLineItem>> {
        return feeLineItemDao.getAllItems()
    }

    suspend fun clearAllData() {
        feeLineItemDao.deleteAllFeeLineItems()
    }

    companion object {
        // Singleton instance for easy access throughout the app
        @Volatile
        private var INSTANCE: FeeLineItemRepository? = null

        // Method to get the singleton instance
        fun getInstance(): FeeLineItemRepository {
            // Double-checked locking: the volatile read skips the lock once set, and the re-check
            // inside stops two threads that raced past the first check from each building a
            // repository.
            return INSTANCE ?: synchronized(this) {
                // The DAO comes from the SqliteUtils singleton's database, so that must be ready
                // before the first call here.
                val instance = INSTANCE ?: FeeLineItemRepository(SqliteUtils.getInstance().database.feeLineItemDao())
                INSTANCE = instance
                instance
            }
        }
    }
}
