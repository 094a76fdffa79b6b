/*
 * Moves the Dispatch schema from version 2 to 3. Both added columns are nullable and start as null
 * in every existing row.
 */
package midanix.ridemeter.fleet.incoming_dispatch;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

// Adds columns destination_dispatch_duration and destination_distance_meters to the Dispatch table.
@SuppressWarnings("ClassNameDiffersFromFileName")
final class DispatchDatabase_AutoMigration_2_3_Impl extends Migration {
  public DispatchDatabase_AutoMigration_2_3_Impl() {
    super(/* startVersion = */ 2, /* endVersion = */ 3);
  }

  @Override
  public void migrate(final SupportSQLiteDatabase db) {
    // This column is TEXT and the next is INTEGER, which are the types onValidateSchema expects
    // for them at version 3.
    db.execSQL("ALTER TABLE `Dispatch` ADD COLUMN `destination_dispatch_duration` TEXT DEFAULT NULL");
    db.execSQL("ALTER TABLE `Dispatch` ADD COLUMN `destination_distance_meters` INTEGER DEFAULT NULL");
  }
}
