/*
 * Moves custom_fare_table from version 11 to 12 by adding a nullable fees column. Existing rows
 * get the text [] rather than null.
 */
package midanix.ridemeter.sql;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ClassNameDiffersFromFileName", "FieldCanBeLocal"})
final class FareDatabase_AutoMigration_11_12_Impl extends Migration {
  public FareDatabase_AutoMigration_11_12_Impl() {
    super(/* startVersion = */ 11, /* endVersion = */ 12);
  }

  @Override
  public void migrate(final SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `custom_fare_table` ADD COLUMN `fees` TEXT DEFAULT '[]'");
  }
}
