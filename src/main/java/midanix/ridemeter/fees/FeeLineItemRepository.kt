/*
 * Wraps a Room database of fee line items: the companion hands out one shared repository, the
 * suspend methods insert or delete single items, and getAllItems exposes a Flow of the item list.
 */
package midanix.ridemeter.fees

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.sql.FeeLineItemDao
import midanix.ridemeter.sql.FeeLineItemDatabase

class FeeLineItemRepository(application: Application) {
   private val database: FeeLineItemDatabase = Room.databaseBuilder(
      application,
      FeeLineItemDatabase::class.java, "fee_line_item_database"
   )
      .build()

   private val feeLineItemDao: FeeLineItemDao = database.feeLineItemDao()

   companion object {
      private var feeLineItemRepository: FeeLineItemRepository? = null

      // The first call builds the repository and its database; later calls return that same
      // instance and ignore their application argument.
      fun getInstance(application: Application): FeeLineItemRepository {
         if (feeLineItemRepository == null) {
            feeLineItemRepository = FeeLineItemRepository(application)
         }
         return checkNotNull(feeLineItemRepository)
      }
   }

   suspend fun insertItem(item: FeeLineItem) {
      feeLineItemDao.insert(item)
   }

   suspend fun deleteItem(item: FeeLineItem) {
      feeLineItemDao.delete(item)
   }

   fun getAllItems(): Flow<List<FeeLineItem>> {
      return feeLineItemDao.getAllItems()
   }

   suspend fun clearAllData() {
      // Empties every table in the database, not only fee line items.
      database.clearAllTables()
   }
}
