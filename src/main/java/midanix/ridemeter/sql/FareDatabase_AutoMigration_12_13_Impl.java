/*
 * Moves custom_fare_table from version 12 to 13 by adding a nullable fleet_id text column that is
 * null in every existing row.
 */
package midanix.ridemeter.sql;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ClassNameDiffersFromFileName", "FieldCanBeLocal"})
final class FareDatabase_AutoMigration_12_13_Impl extends Migration {
  public FareDatabase_AutoMigration_12_13_Impl() {
    super(/* startVersion = */ 12, /* endVersion = */ 13);
  }

  @Override
  public void migrate(final SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `custom_fare_table` ADD COLUMN `fleet_id` TEXT DEFAULT NULL");
  }
}
