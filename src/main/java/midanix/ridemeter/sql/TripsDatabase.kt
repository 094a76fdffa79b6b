/*
 * Declares the Room database that keeps trips in trip_table at schema version 22, with Room
 * implementing the abstract DAO accessor. Auto-migrations in the annotation handle column and key
 * changes, and the companion's Migration objects run custom SQL, each inside a begin,
 * mark-successful, end transaction. Order matters for three steps: 5→6 adds
 * encoded_polyline_locations, 6→7 fills it from the locations JSON, and 7→8, through
 * DeleteLocationsAutoMigration, drops locations.
 */
package midanix.ridemeter.sql

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import midanix.ridemeter.models.Loc
import midanix.ridemeter.models.Trip

/**
 * Room opens this file at version 22. Each gap in this list (1→2, 6→7, 10→11, 20→21, 21→22) is
 * covered by a hand-written Migration below, which the builder registers with addMigrations, so
 * every older version has a full path up to 22.
 */
@Database(
  exportSchema = true,
  version = 22,
  entities = [Trip::class],
  autoMigrations = [
    AutoMigration(from = 2, to = 3),
    AutoMigration(from = 3, to = 4),
    AutoMigration(from = 4, to = 5),
    AutoMigration(from = 5, to = 6),
    AutoMigration(from = 7, to = 8, spec = TripsDatabase.Companion.DeleteLocationsAutoMigration::class),
    AutoMigration(from = 8, to = 9),
    AutoMigration(from = 9, to = 10),
    AutoMigration(from = 11, to = 12),
    AutoMigration(from = 12, to = 13),
    AutoMigration(from = 13, to = 14),
    AutoMigration(from = 14, to = 15),
    AutoMigration(from = 15, to = 16),
    AutoMigration(from = 16, to = 17),
    AutoMigration(from = 17, to = 18),
    AutoMigration(from = 18, to = 19),
    AutoMigration(from = 19, to = 20),
  ]
)
abstract class TripsDatabase : RoomDatabase() {
  abstract fun tripsDao(): TripsDao

  companion object {
    /**
     * Marks the locations column as deleted in the 7→8 auto-migration, so its table rebuild copies
     * every other column and leaves that one out.
     */
    @androidx.room.DeleteColumn(tableName = "trip_table",
      columnName = "locations")
    class DeleteLocationsAutoMigration : AutoMigrationSpec

    val MIGRATION_1_2 = object : Migration(1, 2) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.beginTransaction()
        // Dropping any leftover work tables first lets the CREATE and the RENAME below succeed if
        // a previous run stopped halfway.
        db.execSQL("DROP TABLE IF EXISTS converted_trip_table;")
        db.execSQL("DROP TABLE IF EXISTS old_trip_table;")
        db.execSQL(
          "CREATE TABLE converted_trip_table (" +
                  "_id INTEGER PRIMARY KEY NOT NULL," +
                  "meters REAL NOT NULL," +
                  "end_date INTEGER NOT NULL," +
                  "start_date INTEGER NOT NULL," +
                  "fare_info TEXT," +
                  "locations TEXT NOT NULL" +
                  " )"
        )
        // SELECT * copies by position, so this works only when the old table has exactly these six
        // columns in this order.
        db.execSQL("INSERT INTO converted_trip_table SELECT * FROM trip_table;")
        db.execSQL("ALTER TABLE trip_table RENAME TO old_trip_table;")
        db.execSQL("ALTER TABLE converted_trip_table RENAME TO trip_table;")
        db.execSQL("DROP TABLE IF EXISTS converted_trip_table;")
        db.execSQL("DROP TABLE IF EXISTS old_trip_table;")

        db.setTransactionSuccessful()
        db.endTransaction()
      }
    }

    // Re-encodes each trip's JSON location list as an encoded polyline.
    val MIGRATION_6_7 = object : Migration(6, 7) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.beginTransaction()

        val cursor = db.query("SELECT _id, locations FROM trip_table")
        try {
        // An empty table makes moveToFirst return false, so no row is touched.
        if (cursor.moveToFirst()) {
          do {
            // _id is read as an integer because it is still the INTEGER key at this version; 8→9
            // later turns it into TEXT.
            val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            val locationsJson =
              cursor.getString(cursor.getColumnIndexOrThrow("locations"))
            val locations = Json.decodeFromString(ListSerializer(Loc.serializer()), locationsJson)

            // Each Loc maps to one LatLng in order, so a three-point route becomes one string
            // encoding those three points in sequence.
            val polyline = locations.map { LatLng(it.lat, it.lon) }
            val polylineString = PolyUtil.encode(polyline)

            val values = ContentValues()
            values.put("encoded_polyline_locations", polylineString)
            // Only the new column is written, matched by _id; locations stays until 7→8 drops it.
            db.update("trip_table", SQLiteDatabase.CONFLICT_ABORT, values, "_id=?", arrayOf(id.toString()))
            Log.d("polyline", "migrate: $id")
            Log.d("polyline", "migrate: $polylineString")
          } while (cursor.moveToNext())
        }
        } finally {
          // Closing in finally frees the cursor even if decoding or the update throws.
          cursor.close()
        }

        db.setTransactionSuccessful()
        db.endTransaction()
      }
    }

    val MIGRATION_10_11 = object : Migration(10, 11) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.beginTransaction()
        // Only rows with a null server_id survive; any row that has one is deleted.
        db.execSQL("DELETE FROM trip_table WHERE server_id IS NOT NULL")
        db.setTransactionSuccessful()
        db.endTransaction()
      }
    }

    val MIGRATION_20_21 = object : Migration(20, 21) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.beginTransaction()
        db.execSQL("ALTER TABLE trip_table ADD COLUMN payment_method TEXT DEFAULT null")
        db.setTransactionSuccessful()
        db.endTransaction()
      }
    }

    val MIGRATION_21_22 = object : Migration(21, 22) {
      override fun migrate(db: SupportSQLiteDatabase) {
        db.beginTransaction()
        // Existing rows get the text '[]' rather than null, the same default that fees and
        // trip_wait_intervals use.
        db.execSQL("ALTER TABLE trip_table ADD COLUMN discounts TEXT DEFAULT \'[]\'")
        db.setTransactionSuccessful()
        db.endTransaction()
      }
    }
  }
}
