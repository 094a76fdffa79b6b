/*
 * Moves the Dispatch schema from version 1 to 2 with a single ALTER TABLE, so stored rows keep
 * their data.
 */
package midanix.ridemeter.fleet.incoming_dispatch;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

// Adds column is_dirty to the Dispatch table.
@SuppressWarnings("ClassNameDiffersFromFileName")
final class DispatchDatabase_AutoMigration_1_2_Impl extends Migration {
  public DispatchDatabase_AutoMigration_1_2_Impl() {
    super(/* startVersion = */ 1, /* endVersion = */ 2);
  }

  @Override
  public void migrate(final SupportSQLiteDatabase db) {
    // The DEFAULT is required, because SQLite's ADD COLUMN rejects a NOT NULL column that has no
    // default, and each existing row takes false.
    db.execSQL("ALTER TABLE `Dispatch` ADD COLUMN `is_dirty` INTEGER NOT NULL DEFAULT false");
  }
}
