/*
 * Changes the version from 4 to 5 without running any SQL, leaving the schema and rows as they
 * were.
 */
package midanix.ridemeter.sql;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"ClassNameDiffersFromFileName", "FieldCanBeLocal"})
final class FareDatabase_AutoMigration_4_5_Impl extends Migration {
  public FareDatabase_AutoMigration_4_5_Impl() {
    super(/* startVersion = */ 4, /* endVersion = */ 5);
  }

  @Override
  public void migrate(final SupportSQLiteDatabase db) {
  }
}
