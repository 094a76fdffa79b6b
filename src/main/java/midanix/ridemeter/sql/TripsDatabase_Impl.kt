/*
 * Room's generated implementation of TripsDatabase, holding one table, trip_table, at schema
 * version 22. When a connection opens, Room drives the delegate built in createOpenDelegate. On a
 * fresh file it creates the tables. On an older file it runs the migrations, including those from
 * createAutoMigrations, and then onValidateSchema compares the live table with the expected shape.
 * Only after that does onOpen start invalidation tracking. The tracker, clearAllTables and the DAO
 * all work over that same table, and the DAO is built once and then shared.
 */
package midanix.ridemeter.sql

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress("ktlint:standard:filename", "ktlint:standard:max-line-length")
public class TripsDatabase_Impl : TripsDatabase() {
  /**
   * Built on first access with a reference back to this database; Kotlin's default lazy is
   * synchronized, so concurrent callers still get a single instance.
   */
  private val _tripsDao: Lazy<TripsDao> = lazy {
    TripsDao_TripsDatabase_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version. The identity hash here is the same string that
    // createAllTables stores in room_master_table, so a file written by a different schema can be
    // told apart.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(22, "85b121b53a12aa7d8622c9c554f1f2fa", "b08e3e09c563ab0343d83fc96ccf9757") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // IF NOT EXISTS makes a repeat call harmless. The DEFAULT clauses here must match the
        // default strings given to TableInfo.Column in onValidateSchema, or validation fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trip_table` (`meters` REAL NOT NULL, `end_date` INTEGER NOT NULL, `start_date` INTEGER NOT NULL, `fare_info` TEXT, `fees` TEXT DEFAULT '[]', `discounts` TEXT DEFAULT '[]', `trip_wait_intervals` TEXT DEFAULT '[]', `encoded_polyline_locations` TEXT, `server_id` INTEGER, `dirty` INTEGER NOT NULL DEFAULT true, `stripe_checkout_url` TEXT DEFAULT null, `was_guidance_used` INTEGER NOT NULL DEFAULT false, `is_paid` INTEGER NOT NULL DEFAULT false, `payment_method` TEXT DEFAULT null, `stripe_account_checkout_sessions` TEXT DEFAULT null, `is_from_trip_estimate` INTEGER NOT NULL DEFAULT false, `receipt_info` TEXT DEFAULT null, `_id` TEXT NOT NULL, `internal_note` TEXT DEFAULT null, `start_timestamp_tz` TEXT DEFAULT null, `end_timestamp_tz` TEXT DEFAULT null, PRIMARY KEY(`_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id with INSERT OR REPLACE keeps exactly one row, so rerunning this overwrites
        // the stored hash instead of adding another.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '85b121b53a12aa7d8622c9c554f1f2fa')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `trip_table`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open, after any creation or migration, so change tracking sees the final
        // schema.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears FTS sync triggers before migrations alter tables; the schema here declares no FTS
        // tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Column arguments are name, type, notNull, primary key position and default. A null
        // default means no DEFAULT clause, while the string "null" means DEFAULT null was
        // declared. For example, fees expects "'[]'", matching DEFAULT '[]' in the CREATE
        // statement.
        val _columnsTripTable: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTripTable.put("meters", TableInfo.Column("meters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("end_date", TableInfo.Column("end_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("start_date", TableInfo.Column("start_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("fare_info", TableInfo.Column("fare_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("fees", TableInfo.Column("fees", "TEXT", false, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("discounts", TableInfo.Column("discounts", "TEXT", false, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("trip_wait_intervals", TableInfo.Column("trip_wait_intervals", "TEXT", false, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("encoded_polyline_locations", TableInfo.Column("encoded_polyline_locations", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("server_id", TableInfo.Column("server_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, "true", TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("stripe_checkout_url", TableInfo.Column("stripe_checkout_url", "TEXT", false, 0, "null", TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("was_guidance_used", TableInfo.Column("was_guidance_used", "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("is_paid", TableInfo.Column("is_paid", "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("payment_method", TableInfo.Column("payment_method", "TEXT", false, 0, "null", TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("stripe_account_checkout_sessions", TableInfo.Column("stripe_account_checkout_sessions", "TEXT", false, 0, "null", TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("is_from_trip_estimate", TableInfo.Column("is_from_trip_estimate", "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("receipt_info", TableInfo.Column("receipt_info", "TEXT", false, 0, "null", TableInfo.CREATED_FROM_ENTITY))
        // Position 1 marks _id as the first and only primary key column; 0 on every other column
        // means it is not part of the key.
        _columnsTripTable.put("_id", TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("internal_note", TableInfo.Column("internal_note", "TEXT", false, 0, "null", TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("start_timestamp_tz", TableInfo.Column("start_timestamp_tz", "TEXT", false, 0, "null", TableInfo.CREATED_FROM_ENTITY))
        _columnsTripTable.put("end_timestamp_tz", TableInfo.Column("end_timestamp_tz", "TEXT", false, 0, "null", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTripTable: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTripTable: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTripTable: TableInfo = TableInfo("trip_table", _columnsTripTable, _foreignKeysTripTable, _indicesTripTable)
        // Reads the table's actual columns, foreign keys and indices from the open connection.
        val _existingTripTable: TableInfo = read(connection, "trip_table")
        // Any mismatch in column type, nullability, key position or default makes the tables
        // unequal. The message then prints both shapes, so the differing column can be found.
        if (!_infoTripTable.equals(_existingTripTable)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |trip_table(midanix.ridemeter.models.Trip).
              | Expected:
              |""".trimMargin() + _infoTripTable + """
              |
              | Found:
              |""".trimMargin() + _existingTripTable)
        }
        // A true result lets Room finish opening the database.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // trip_table is the only observed table; the empty maps mean there are no FTS shadow tables
    // and no views to map back to it.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "trip_table")
  }

  public override fun clearAllTables() {
    // The false argument says there are no foreign keys, which matches the empty foreign key set
    // in onValidateSchema.
    super.performClear(false, "trip_table")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Lists the converters the DAO needs, so Room can check that the builder supplies each of
    // them.
    _typeConvertersMap.put(TripsDao::class, TripsDao_TripsDatabase_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto migration needs a spec, so this set stays empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // The specs map is never read because no spec classes are required; each auto migration is
    // built with no arguments.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(TripsDatabase_AutoMigration_2_3_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_3_4_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_4_5_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_5_6_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_7_8_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_8_9_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_9_10_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_11_12_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_12_13_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_13_14_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_14_15_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_15_16_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_16_17_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_17_18_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_18_19_Impl())
    _autoMigrations.add(TripsDatabase_AutoMigration_19_20_Impl())
    return _autoMigrations
  }

  /**
   * Returns the same lazily created DAO on every call.
   */
  override fun tripsDao(): TripsDao = _tripsDao.value
}
