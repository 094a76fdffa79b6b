/*
 * Moves custom_fare_table from version 9 to 10 by adding a nullable currencyCode text column that
 * existing rows hold as null.
 */
package midanix.ridemeter.sql;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ClassNameDiffersFromFileName", "FieldCanBeLocal"})
final class FareDatabase_AutoMigration_9_10_Impl extends Migration {
  public FareDatabase_AutoMigration_9_10_Impl() {
    super(/* startVersion = */ 9, /* endVersion = */ 10);
  }

  @Override
  public void migrate(final SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `custom_fare_table` ADD COLUMN `currencyCode` TEXT DEFAULT NULL");
  }
}
