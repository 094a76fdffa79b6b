/*
 * Supplies an AutoMigrationSpec whose two post-migration hooks, one per connection type, only call
 * the default and add no extra work.
 */
package midanix.ridemeter.sql

import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.db.SupportSQLiteDatabase

class DeleteFleetLocation : AutoMigrationSpec {
    override fun onPostMigrate(connection: SQLiteConnection) {
        super.onPostMigrate(connection)
    }

    override fun onPostMigrate(db: SupportSQLiteDatabase) {
        super.onPostMigrate(db)
    }
}
