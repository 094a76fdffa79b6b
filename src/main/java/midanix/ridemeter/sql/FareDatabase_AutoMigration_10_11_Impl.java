/*
 * Moves custom_fare_table from version 10 to 11 by adding minimumFareEnabled.
 */
package midanix.ridemeter.sql;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ClassNameDiffersFromFileName", "FieldCanBeLocal"})
final class FareDatabase_AutoMigration_10_11_Impl extends Migration {
  public FareDatabase_AutoMigration_10_11_Impl() {
    super(/* startVersion = */ 10, /* endVersion = */ 11);
  }

  @Override
  public void migrate(final SupportSQLiteDatabase db) {
    // The DEFAULT is needed because the column is NOT NULL, and every existing row gets true.
    db.execSQL("ALTER TABLE `custom_fare_table` ADD COLUMN `minimumFareEnabled` INTEGER NOT NULL DEFAULT true");
  }
}
