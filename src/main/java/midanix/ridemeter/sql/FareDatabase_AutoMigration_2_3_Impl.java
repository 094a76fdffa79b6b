/*
 * Moves custom_fare_table from version 2 to 3 by adding taxRate, a NOT NULL real column that
 * starts at 0 in each existing row.
 */
package midanix.ridemeter.sql;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ClassNameDiffersFromFileName", "FieldCanBeLocal"})
final class FareDatabase_AutoMigration_2_3_Impl extends Migration {
  public FareDatabase_AutoMigration_2_3_Impl() {
    super(/* startVersion = */ 2, /* endVersion = */ 3);
  }

  @Override
  public void migrate(final SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `custom_fare_table` ADD COLUMN `taxRate` REAL NOT NULL DEFAULT 0");
  }
}
