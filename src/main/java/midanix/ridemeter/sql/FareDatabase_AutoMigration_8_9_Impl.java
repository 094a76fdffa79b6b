/*
 * Moves custom_fare_table from version 8 to 9 by adding a nullable profileId text column, which is
 * null in all existing rows.
 */
package midanix.ridemeter.sql;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ClassNameDiffersFromFileName", "FieldCanBeLocal"})
final class FareDatabase_AutoMigration_8_9_Impl extends Migration {
  public FareDatabase_AutoMigration_8_9_Impl() {
    super(/* startVersion = */ 8, /* endVersion = */ 9);
  }

  @Override
  public void migrate(final SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `custom_fare_table` ADD COLUMN `profileId` TEXT DEFAULT NULL");
  }
}
