/*
 * Room database holding only the FeeLineItem table at schema version 1, without schema export.
 */
package midanix.ridemeter.sql

import androidx.room.Database
import androidx.room.RoomDatabase
import midanix.ridemeter.models.FeeLineItem

@Database(entities = [FeeLineItem::class], version = 1, exportSchema = false)
abstract class FeeLineItemDatabase : RoomDatabase() {
    abstract fun feeLineItemDao(): FeeLineItemDao
}
