/*
 * Implements the app's Room database: it creates, drops, validates and tracks eight tables, and
 * hands out one data-access object per table family. Room calls createOpenDelegate when the
 * database file is opened. The delegate's hooks build the schema on first install, run around
 * migrations, and check the resulting tables against the expected shape, column by column.
 * createInvalidationTracker tells Room which tables to watch, so observable queries re-run after
 * writes. The DAO accessors at the bottom share this instance, and each builds its implementation
 * on first use.
 */
package midanix.ridemeter.sql

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:wildcard-import")
class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to tripsDao() still build a
   * single TripsDao_AppDatabase_Impl, which is then reused for the life of this database object.
   * The seven fields below follow the same pattern.
   */
  private val _tripsDao: Lazy<TripsDao> = lazy {
    TripsDao_AppDatabase_Impl(this)
  }

  private val _faresDao: Lazy<FaresDao> = lazy {
    FaresDao_AppDatabase_Impl(this)
  }

  private val _rideServiceDao: Lazy<RideServiceDao> = lazy {
    RideServiceDao_AppDatabase_Impl(this)
  }

  private val _scheduledRidesDao: Lazy<ScheduledRidesDao> = lazy {
    ScheduledRidesDao_AppDatabase_Impl(this)
  }

  private val _profileDao: Lazy<ProfileDao> = lazy {
    ProfileDao_AppDatabase_Impl(this)
  }

  private val _dispatchDao: Lazy<DispatchDao> = lazy {
    DispatchDao_AppDatabase_Impl(this)
  }

  private val _feeLineItemDao: Lazy<FeeLineItemDao> = lazy {
    FeeLineItemDao_AppDatabase_Impl(this)
  }

  private val _placeHistoryItemDao: Lazy<PlaceHistoryItemDao> = lazy {
    PlaceHistoryItemDao_AppDatabase_Impl(this)
  }

  /**
   * Room invokes this once while opening the database. The returned delegate carries the schema
   * version and hashes, and Room uses them to decide between creating, migrating or just opening
   * the file.
   */
  override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 4. Room compares the first hash with the one stored in room_master_table on
    // open, and the stored version with 4 to decide which migrations to run. Changing any table
    // without changing this version and hash makes validation or opening fail.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "4a07d37647b33069ea7ce3bc68e204f4", "86cb3753b17dbe13049f6aa6e5439ecb") {
      // Runs only for a brand-new database file. IF NOT EXISTS keeps each statement harmless if a
      // table is already present, and the identity-hash row is written last so later opens can
      // check the schema.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Text columns such as fees, discounts and trip_wait_intervals default to the literal text
        // [] rather than NULL, so rows inserted without them still hold a value. Boolean flags are
        // INTEGER columns, and `_id` is a TEXT primary key supplied by the caller.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trip_table` (`meters` REAL NOT NULL, `end_date` INTEGER NOT NULL, `start_date` INTEGER NOT NULL, `fare_info` TEXT, `fees` TEXT DEFAULT '[]', `discounts` TEXT DEFAULT '[]', `trip_wait_intervals` TEXT DEFAULT '[]', `encoded_polyline_locations` TEXT, `server_id` INTEGER, `dirty` INTEGER NOT NULL DEFAULT true, `stripe_checkout_url` TEXT DEFAULT null, `was_guidance_used` INTEGER NOT NULL DEFAULT false, `is_paid` INTEGER NOT NULL DEFAULT false, `payment_method` TEXT DEFAULT null, `stripe_account_checkout_sessions` TEXT DEFAULT null, `is_from_trip_estimate` INTEGER NOT NULL DEFAULT false, `receipt_info` TEXT DEFAULT null, `_id` TEXT NOT NULL, `internal_note` TEXT DEFAULT null, `start_timestamp_tz` TEXT DEFAULT null, `end_timestamp_tz` TEXT DEFAULT null, PRIMARY KEY(`_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_fare_table` (`base` REAL NOT NULL, `minute_rate` REAL NOT NULL, `safe_ride_fee` REAL NOT NULL, `minimum_fare` REAL NOT NULL, `cancellation_fee` REAL, `metric` INTEGER NOT NULL, `display_name` TEXT, `mile_rate` REAL NOT NULL, `distanceRounding` REAL DEFAULT null, `taxRate` REAL NOT NULL DEFAULT 0, `minimumFareEnabled` INTEGER NOT NULL DEFAULT true, `isFromFleet` INTEGER NOT NULL, `fleet_id` TEXT, `profileId` TEXT, `currencyCode` TEXT, `fees` TEXT DEFAULT '[]', `distanceTiers` TEXT DEFAULT null, `_id` TEXT NOT NULL, PRIMARY KEY(`_id`))")
        // AUTOINCREMENT makes SQLite hand out a new integer id on each insert that leaves id
        // unset, and ids of deleted rows are not handed out again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `RideService` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `selectedFareIndex` INTEGER NOT NULL, `name` TEXT NOT NULL, `serviceName` TEXT, `options` TEXT NOT NULL, `isCustom` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ScheduledRide` (`id` TEXT NOT NULL, `fleet_id` TEXT NOT NULL, `rider_id` TEXT NOT NULL, `preferred_driver_id` TEXT, `assigned_driver_id` TEXT, `trip_preview_id` TEXT, `fleet_engine_trip_id` TEXT, `notes` TEXT, `status` TEXT NOT NULL, `pre_payment_status` TEXT, `trip_preview` TEXT, `rider` TEXT, `preferred_driver` TEXT, `assigned_driver` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Profile` (`id` TEXT NOT NULL, `email` TEXT NOT NULL, `phone` TEXT, `full_name` TEXT, `taxi_company_name` TEXT, `has_uploaded_initial_trips` INTEGER NOT NULL, `is_meter_pro_enabled` INTEGER NOT NULL, `is_ad_free_enabled` INTEGER NOT NULL, `fcm_token` TEXT, `fcm_tokens` TEXT, `venmo_username` TEXT, `driver_realtime_status` TEXT, `is_test_account` INTEGER NOT NULL, `profile_photo_url` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Dispatch` (`id` TEXT NOT NULL, `dispatch_location` TEXT NOT NULL, `dispatch_time_out_threshold_ms` INTEGER NOT NULL, `dispatcher_user_id` TEXT NOT NULL, `expiration_time_stamp_ms` INTEGER NOT NULL, `target_accepted_dispatch` INTEGER NOT NULL, `target_user_id` TEXT NOT NULL, `distance_meters` INTEGER, `duration` TEXT, `encoded_polyline` TEXT, `dispatch_status` TEXT NOT NULL, `dispatch_destination` TEXT, `destination_dispatch_duration` TEXT, `destination_distance_meters` INTEGER, `has_target_viewed` INTEGER NOT NULL, `is_dirty` INTEGER NOT NULL DEFAULT false, `notes_for_driver` TEXT DEFAULT null, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `FeeLineItem` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `currency` TEXT NOT NULL, `unitAmount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `PlaceHistoryItem` (`id` TEXT NOT NULL, `name` TEXT, `placeID` TEXT, `coordinate` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `last_used_at` INTEGER NOT NULL DEFAULT 0, `formattedAddress` TEXT, PRIMARY KEY(`id`))")
        // Room's bookkeeping table holds a single row, keyed by the id used in the next statement,
        // whose identity_hash is read back on every open.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE overwrites any earlier row with the same id, so the table keeps
        // exactly one hash row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4a07d37647b33069ea7ce3bc68e204f4')")
      }

      // Room calls this for destructive fallback, when no migration path exists and the builder
      // allows dropping data. IF EXISTS keeps it from failing on tables that were never created.
      // room_master_table is not dropped here.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `trip_table`")
        connection.execSQL("DROP TABLE IF EXISTS `custom_fare_table`")
        connection.execSQL("DROP TABLE IF EXISTS `RideService`")
        connection.execSQL("DROP TABLE IF EXISTS `ScheduledRide`")
        connection.execSQL("DROP TABLE IF EXISTS `Profile`")
        connection.execSQL("DROP TABLE IF EXISTS `Dispatch`")
        connection.execSQL("DROP TABLE IF EXISTS `FeeLineItem`")
        connection.execSQL("DROP TABLE IF EXISTS `PlaceHistoryItem`")
      }

      // Left empty: createAllTables already builds all the tables, so no extra work runs after
      // creation.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open. It installs the tracking tables and triggers the invalidation tracker
      // needs, so writes to the eight tables registered in createInvalidationTracker notify
      // observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before migrations start and removes the triggers Room keeps for full-text-search
      // content tables, so a migration can alter tables freely. No shadow tables are declared
      // here, so nothing of that kind is expected.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Left empty: nothing needs to run after migrations, because onValidateSchema checks the
      // result next.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Room calls this after migrations and, in debug checks, on open. Each block builds the
      // expected TableInfo for one table, reads the actual one with TableInfo.read, and returns a
      // failure as soon as one table differs. Room turns a failed result into an exception that
      // carries the message text.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Arguments to TableInfo.Column are: name, declared type, NOT NULL flag, position in the
        // primary key (0 when not part of it), default expression as text, and a trailing 1
        // marking the column as described by the entity rather than read from the database.
        val _columnsTripTable: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTripTable.put("meters", TableInfo.Column("meters", "REAL", true, 0, null, 1))
        _columnsTripTable.put("end_date", TableInfo.Column("end_date", "INTEGER", true, 0, null, 1))
        _columnsTripTable.put("start_date", TableInfo.Column("start_date", "INTEGER", true, 0, null, 1))
        _columnsTripTable.put("fare_info", TableInfo.Column("fare_info", "TEXT", false, 0, null, 1))
        _columnsTripTable.put("fees", TableInfo.Column("fees", "TEXT", false, 0, "'[]'", 1))
        _columnsTripTable.put("discounts", TableInfo.Column("discounts", "TEXT", false, 0, "'[]'", 1))
        _columnsTripTable.put("trip_wait_intervals", TableInfo.Column("trip_wait_intervals", "TEXT", false, 0, "'[]'", 1))
        _columnsTripTable.put("encoded_polyline_locations", TableInfo.Column("encoded_polyline_locations", "TEXT", false, 0, null, 1))
        _columnsTripTable.put("server_id", TableInfo.Column("server_id", "INTEGER", false, 0, null, 1))
        // The default text here must match the DEFAULT clause used in createAllTables (true),
        // because the comparison treats the stored default as text.
        _columnsTripTable.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, "true", 1))
        _columnsTripTable.put("stripe_checkout_url", TableInfo.Column("stripe_checkout_url", "TEXT", false, 0, "null", 1))
        _columnsTripTable.put("was_guidance_used", TableInfo.Column("was_guidance_used", "INTEGER", true, 0, "false", 1))
        _columnsTripTable.put("is_paid", TableInfo.Column("is_paid", "INTEGER", true, 0, "false", 1))
        _columnsTripTable.put("payment_method", TableInfo.Column("payment_method", "TEXT", false, 0, "null", 1))
        _columnsTripTable.put("stripe_account_checkout_sessions", TableInfo.Column("stripe_account_checkout_sessions", "TEXT", false, 0, "null", 1))
        _columnsTripTable.put("is_from_trip_estimate", TableInfo.Column("is_from_trip_estimate", "INTEGER", true, 0, "false", 1))
        _columnsTripTable.put("receipt_info", TableInfo.Column("receipt_info", "TEXT", false, 0, "null", 1))
        // Primary-key position 1 marks `_id` as the only key column, matching PRIMARY KEY(`_id`)
        // in the CREATE statement.
        _columnsTripTable.put("_id", TableInfo.Column("_id", "TEXT", true, 1, null, 1))
        _columnsTripTable.put("internal_note", TableInfo.Column("internal_note", "TEXT", false, 0, "null", 1))
        _columnsTripTable.put("start_timestamp_tz", TableInfo.Column("start_timestamp_tz", "TEXT", false, 0, "null", 1))
        _columnsTripTable.put("end_timestamp_tz", TableInfo.Column("end_timestamp_tz", "TEXT", false, 0, "null", 1))
        // Empty sets: this table declares no foreign keys or indices, so any index added on the
        // device would make the comparison fail.
        val _foreignKeysTripTable: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTripTable: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTripTable: TableInfo = TableInfo("trip_table", _columnsTripTable, _foreignKeysTripTable,
            _indicesTripTable)
        // Reads the live column, foreign-key and index metadata for trip_table from the open
        // connection. If the table is missing entirely, the result has no columns and the
        // comparison below fails.
        val _existingTripTable: TableInfo = TableInfo.read(connection, "trip_table")
        // Example: if a migration left trip_table without the internal_note column, the two
        // TableInfo values differ, this branch returns at once, and the tables after it are not
        // checked.
        if (!_infoTripTable.equals(_existingTripTable)) {
          // The message names the table and its model class, then prints the expected and found
          // TableInfo one after the other, so the mismatch can be read from the exception text.
          return ValidationResult(false, """
              |trip_table(midanix.ridemeter.models.Trip).
              | Expected:
              |""".trimMargin() + _infoTripTable + """
              |
              | Found:
              |""".trimMargin() + _existingTripTable)
        }
        // Same check for custom_fare_table. Columns named in camelCase here, such as taxRate and
        // currencyCode, must match the CREATE statement exactly, because lookup is by name.
        val _columnsCustomFareTable: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustomFareTable.put("base", TableInfo.Column("base", "REAL", true, 0, null, 1))
        _columnsCustomFareTable.put("minute_rate", TableInfo.Column("minute_rate", "REAL", true, 0, null, 1))
        _columnsCustomFareTable.put("safe_ride_fee", TableInfo.Column("safe_ride_fee", "REAL", true, 0, null, 1))
        _columnsCustomFareTable.put("minimum_fare", TableInfo.Column("minimum_fare", "REAL", true, 0, null, 1))
        _columnsCustomFareTable.put("cancellation_fee", TableInfo.Column("cancellation_fee", "REAL", false, 0, null, 1))
        _columnsCustomFareTable.put("metric", TableInfo.Column("metric", "INTEGER", true, 0, null, 1))
        _columnsCustomFareTable.put("display_name", TableInfo.Column("display_name", "TEXT", false, 0, null, 1))
        _columnsCustomFareTable.put("mile_rate", TableInfo.Column("mile_rate", "REAL", true, 0, null, 1))
        // "null" with quotes is the default expression written as text, matching DEFAULT null in
        // the CREATE statement. It is different from the Kotlin null used for columns that have no
        // DEFAULT clause.
        _columnsCustomFareTable.put("distanceRounding", TableInfo.Column("distanceRounding", "REAL", false, 0, "null", 1))
        _columnsCustomFareTable.put("taxRate", TableInfo.Column("taxRate", "REAL", true, 0, "0", 1))
        _columnsCustomFareTable.put("minimumFareEnabled", TableInfo.Column("minimumFareEnabled", "INTEGER", true, 0, "true", 1))
        _columnsCustomFareTable.put("isFromFleet", TableInfo.Column("isFromFleet", "INTEGER", true, 0, null, 1))
        _columnsCustomFareTable.put("fleet_id", TableInfo.Column("fleet_id", "TEXT", false, 0, null, 1))
        _columnsCustomFareTable.put("profileId", TableInfo.Column("profileId", "TEXT", false, 0, null, 1))
        _columnsCustomFareTable.put("currencyCode", TableInfo.Column("currencyCode", "TEXT", false, 0, null, 1))
        _columnsCustomFareTable.put("fees", TableInfo.Column("fees", "TEXT", false, 0, "'[]'", 1))
        _columnsCustomFareTable.put("distanceTiers", TableInfo.Column("distanceTiers", "TEXT", false, 0, "null", 1))
        // `_id` is again the single primary-key column (position 1), so fare rows are keyed by
        // caller-supplied text.
        _columnsCustomFareTable.put("_id", TableInfo.Column("_id", "TEXT", true, 1, null, 1))
        val _foreignKeysCustomFareTable: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomFareTable: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCustomFareTable: TableInfo = TableInfo("custom_fare_table", _columnsCustomFareTable,
            _foreignKeysCustomFareTable, _indicesCustomFareTable)
        val _existingCustomFareTable: TableInfo = TableInfo.read(connection, "custom_fare_table")
        if (!_infoCustomFareTable.equals(_existingCustomFareTable)) {
          return ValidationResult(false, """
              |custom_fare_table(midanix.ridemeter.models.Fare).
              | Expected:
              |""".trimMargin() + _infoCustomFareTable + """
              |
              | Found:
              |""".trimMargin() + _existingCustomFareTable)
        }
        // RideService is the only table keyed by an INTEGER id that SQLite assigns.
        val _columnsRideService: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Marked NOT NULL with key position 1, which matches the CREATE statement's INTEGER
        // PRIMARY KEY AUTOINCREMENT NOT NULL.
        _columnsRideService.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsRideService.put("selectedFareIndex", TableInfo.Column("selectedFareIndex", "INTEGER", true, 0, null, 1))
        _columnsRideService.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsRideService.put("serviceName", TableInfo.Column("serviceName", "TEXT", false, 0, null, 1))
        _columnsRideService.put("options", TableInfo.Column("options", "TEXT", true, 0, null, 1))
        _columnsRideService.put("isCustom", TableInfo.Column("isCustom", "INTEGER", false, 0, null, 1))
        val _foreignKeysRideService: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRideService: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRideService: TableInfo = TableInfo("RideService", _columnsRideService, _foreignKeysRideService,
            _indicesRideService)
        val _existingRideService: TableInfo = TableInfo.read(connection, "RideService")
        if (!_infoRideService.equals(_existingRideService)) {
          return ValidationResult(false, """
              |RideService(midanix.ridemeter.models.RideService).
              | Expected:
              |""".trimMargin() + _infoRideService + """
              |
              | Found:
              |""".trimMargin() + _existingRideService)
        }
        // ScheduledRide stores related records, such as rider and drivers, in TEXT columns beside
        // their id columns. No foreign keys link it to other tables.
        val _columnsScheduledRide: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScheduledRide.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsScheduledRide.put("fleet_id", TableInfo.Column("fleet_id", "TEXT", true, 0, null, 1))
        _columnsScheduledRide.put("rider_id", TableInfo.Column("rider_id", "TEXT", true, 0, null, 1))
        _columnsScheduledRide.put("preferred_driver_id", TableInfo.Column("preferred_driver_id", "TEXT", false, 0, null, 1))
        _columnsScheduledRide.put("assigned_driver_id", TableInfo.Column("assigned_driver_id", "TEXT", false, 0, null, 1))
        _columnsScheduledRide.put("trip_preview_id", TableInfo.Column("trip_preview_id", "TEXT", false, 0, null, 1))
        _columnsScheduledRide.put("fleet_engine_trip_id", TableInfo.Column("fleet_engine_trip_id", "TEXT", false, 0, null, 1))
        _columnsScheduledRide.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, 1))
        _columnsScheduledRide.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsScheduledRide.put("pre_payment_status", TableInfo.Column("pre_payment_status", "TEXT", false, 0, null, 1))
        _columnsScheduledRide.put("trip_preview", TableInfo.Column("trip_preview", "TEXT", false, 0, null, 1))
        _columnsScheduledRide.put("rider", TableInfo.Column("rider", "TEXT", false, 0, null, 1))
        _columnsScheduledRide.put("preferred_driver", TableInfo.Column("preferred_driver", "TEXT", false, 0, null, 1))
        _columnsScheduledRide.put("assigned_driver", TableInfo.Column("assigned_driver", "TEXT", false, 0, null, 1))
        val _foreignKeysScheduledRide: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScheduledRide: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoScheduledRide: TableInfo = TableInfo("ScheduledRide", _columnsScheduledRide,
            _foreignKeysScheduledRide, _indicesScheduledRide)
        val _existingScheduledRide: TableInfo = TableInfo.read(connection, "ScheduledRide")
        if (!_infoScheduledRide.equals(_existingScheduledRide)) {
          return ValidationResult(false, """
              |ScheduledRide(midanix.ridemeter.models.ScheduledRide).
              | Expected:
              |""".trimMargin() + _infoScheduledRide + """
              |
              | Found:
              |""".trimMargin() + _existingScheduledRide)
        }
        // Profile holds a TEXT id plus several NOT NULL INTEGER flags with no defaults, so inserts
        // must always supply those flags.
        val _columnsProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProfile.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsProfile.put("email", TableInfo.Column("email", "TEXT", true, 0, null, 1))
        _columnsProfile.put("phone", TableInfo.Column("phone", "TEXT", false, 0, null, 1))
        _columnsProfile.put("full_name", TableInfo.Column("full_name", "TEXT", false, 0, null, 1))
        _columnsProfile.put("taxi_company_name", TableInfo.Column("taxi_company_name", "TEXT", false, 0, null, 1))
        _columnsProfile.put("has_uploaded_initial_trips", TableInfo.Column("has_uploaded_initial_trips", "INTEGER", true, 0, null, 1))
        _columnsProfile.put("is_meter_pro_enabled", TableInfo.Column("is_meter_pro_enabled", "INTEGER", true, 0, null, 1))
        _columnsProfile.put("is_ad_free_enabled", TableInfo.Column("is_ad_free_enabled", "INTEGER", true, 0, null, 1))
        _columnsProfile.put("fcm_token", TableInfo.Column("fcm_token", "TEXT", false, 0, null, 1))
        _columnsProfile.put("fcm_tokens", TableInfo.Column("fcm_tokens", "TEXT", false, 0, null, 1))
        _columnsProfile.put("venmo_username", TableInfo.Column("venmo_username", "TEXT", false, 0, null, 1))
        _columnsProfile.put("driver_realtime_status", TableInfo.Column("driver_realtime_status", "TEXT", false, 0, null, 1))
        _columnsProfile.put("is_test_account", TableInfo.Column("is_test_account", "INTEGER", true, 0, null, 1))
        _columnsProfile.put("profile_photo_url", TableInfo.Column("profile_photo_url", "TEXT", false, 0, null, 1))
        val _foreignKeysProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProfile: TableInfo = TableInfo("Profile", _columnsProfile, _foreignKeysProfile, _indicesProfile)
        val _existingProfile: TableInfo = TableInfo.read(connection, "Profile")
        if (!_infoProfile.equals(_existingProfile)) {
          return ValidationResult(false, """
              |Profile(midanix.ridemeter.models.Profile).
              | Expected:
              |""".trimMargin() + _infoProfile + """
              |
              | Found:
              |""".trimMargin() + _existingProfile)
        }
        // Dispatch mixes required timing fields in milliseconds with optional route fields, and
        // only is_dirty and notes_for_driver carry defaults.
        val _columnsDispatch: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDispatch.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsDispatch.put("dispatch_location", TableInfo.Column("dispatch_location", "TEXT", true, 0, null, 1))
        _columnsDispatch.put("dispatch_time_out_threshold_ms", TableInfo.Column("dispatch_time_out_threshold_ms", "INTEGER", true, 0, null, 1))
        _columnsDispatch.put("dispatcher_user_id", TableInfo.Column("dispatcher_user_id", "TEXT", true, 0, null, 1))
        _columnsDispatch.put("expiration_time_stamp_ms", TableInfo.Column("expiration_time_stamp_ms", "INTEGER", true, 0, null, 1))
        _columnsDispatch.put("target_accepted_dispatch", TableInfo.Column("target_accepted_dispatch", "INTEGER", true, 0, null, 1))
        _columnsDispatch.put("target_user_id", TableInfo.Column("target_user_id", "TEXT", true, 0, null, 1))
        _columnsDispatch.put("distance_meters", TableInfo.Column("distance_meters", "INTEGER", false, 0, null, 1))
        _columnsDispatch.put("duration", TableInfo.Column("duration", "TEXT", false, 0, null, 1))
        _columnsDispatch.put("encoded_polyline", TableInfo.Column("encoded_polyline", "TEXT", false, 0, null, 1))
        _columnsDispatch.put("dispatch_status", TableInfo.Column("dispatch_status", "TEXT", true, 0, null, 1))
        _columnsDispatch.put("dispatch_destination", TableInfo.Column("dispatch_destination", "TEXT", false, 0, null, 1))
        _columnsDispatch.put("destination_dispatch_duration", TableInfo.Column("destination_dispatch_duration", "TEXT", false, 0, null, 1))
        _columnsDispatch.put("destination_distance_meters", TableInfo.Column("destination_distance_meters", "INTEGER", false, 0, null, 1))
        _columnsDispatch.put("has_target_viewed", TableInfo.Column("has_target_viewed", "INTEGER", true, 0, null, 1))
        // The default text "false" must match DEFAULT false in the CREATE statement, just as dirty
        // does for trip_table.
        _columnsDispatch.put("is_dirty", TableInfo.Column("is_dirty", "INTEGER", true, 0, "false", 1))
        _columnsDispatch.put("notes_for_driver", TableInfo.Column("notes_for_driver", "TEXT", false, 0, "null", 1))
        val _foreignKeysDispatch: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDispatch: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDispatch: TableInfo = TableInfo("Dispatch", _columnsDispatch, _foreignKeysDispatch,
            _indicesDispatch)
        val _existingDispatch: TableInfo = TableInfo.read(connection, "Dispatch")
        if (!_infoDispatch.equals(_existingDispatch)) {
          return ValidationResult(false, """
              |Dispatch(midanix.ridemeter.models.Dispatch).
              | Expected:
              |""".trimMargin() + _infoDispatch + """
              |
              | Found:
              |""".trimMargin() + _existingDispatch)
        }
        // FeeLineItem keeps unitAmount as a NOT NULL INTEGER, so amounts are stored as whole
        // numbers.
        val _columnsFeeLineItem: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFeeLineItem.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsFeeLineItem.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsFeeLineItem.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, 1))
        _columnsFeeLineItem.put("unitAmount", TableInfo.Column("unitAmount", "INTEGER", true, 0, null, 1))
        val _foreignKeysFeeLineItem: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFeeLineItem: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFeeLineItem: TableInfo = TableInfo("FeeLineItem", _columnsFeeLineItem,
            _foreignKeysFeeLineItem, _indicesFeeLineItem)
        val _existingFeeLineItem: TableInfo = TableInfo.read(connection, "FeeLineItem")
        if (!_infoFeeLineItem.equals(_existingFeeLineItem)) {
          return ValidationResult(false, """
              |FeeLineItem(midanix.ridemeter.models.FeeLineItem).
              | Expected:
              |""".trimMargin() + _infoFeeLineItem + """
              |
              | Found:
              |""".trimMargin() + _existingFeeLineItem)
        }
        // PlaceHistoryItem is the last table checked, so reaching the success return below means
        // all eight tables matched.
        val _columnsPlaceHistoryItem: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlaceHistoryItem.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsPlaceHistoryItem.put("name", TableInfo.Column("name", "TEXT", false, 0, null, 1))
        _columnsPlaceHistoryItem.put("placeID", TableInfo.Column("placeID", "TEXT", false, 0, null, 1))
        _columnsPlaceHistoryItem.put("coordinate", TableInfo.Column("coordinate", "TEXT", true, 0, null, 1))
        _columnsPlaceHistoryItem.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, 1))
        // A default of 0 lets rows that predate this column, or inserts that omit it, read back
        // last_used_at as 0.
        _columnsPlaceHistoryItem.put("last_used_at", TableInfo.Column("last_used_at", "INTEGER", true, 0, "0", 1))
        _columnsPlaceHistoryItem.put("formattedAddress", TableInfo.Column("formattedAddress", "TEXT", false, 0, null, 1))
        val _foreignKeysPlaceHistoryItem: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaceHistoryItem: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaceHistoryItem: TableInfo = TableInfo("PlaceHistoryItem", _columnsPlaceHistoryItem,
            _foreignKeysPlaceHistoryItem, _indicesPlaceHistoryItem)
        val _existingPlaceHistoryItem: TableInfo = TableInfo.read(connection, "PlaceHistoryItem")
        if (!_infoPlaceHistoryItem.equals(_existingPlaceHistoryItem)) {
          return ValidationResult(false, """
              |PlaceHistoryItem(midanix.ridemeter.models.PlaceHistoryItem).
              | Expected:
              |""".trimMargin() + _infoPlaceHistoryItem + """
              |
              | Found:
              |""".trimMargin() + _existingPlaceHistoryItem)
        }
        // Only reached when every table matched. A null message signals success to Room.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Builds the tracker that Room uses to tell observers which tables changed after a write.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No shadow tables and no views are registered, so invalidation follows only the eight base
    // tables listed below.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "trip_table", "custom_fare_table",
        "RideService", "ScheduledRide", "Profile", "Dispatch", "FeeLineItem", "PlaceHistoryItem")
  }

  /**
   * Deletes every row from the listed tables. Room requires this to run off the main thread and
   * inside its own transaction.
   */
  public override fun clearAllTables() {
    super.performClear(false, "trip_table", "custom_fare_table", "RideService", "ScheduledRide",
        "Profile", "Dispatch", "FeeLineItem", "PlaceHistoryItem")
  }

  /**
   * Maps each DAO interface to the type-converter classes its implementation needs. Room checks
   * this map against the converters given to the builder and fails if one is missing.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TripsDao::class,
        TripsDao_AppDatabase_Impl.getRequiredConverters())
    _typeConvertersMap.put(FaresDao::class,
        FaresDao_AppDatabase_Impl.getRequiredConverters())
    _typeConvertersMap.put(RideServiceDao::class,
        RideServiceDao_AppDatabase_Impl.getRequiredConverters())
    _typeConvertersMap.put(ScheduledRidesDao::class,
        ScheduledRidesDao_AppDatabase_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProfileDao::class,
        ProfileDao_AppDatabase_Impl.getRequiredConverters())
    // Dispatch's converter list is read through a property rather than a getRequiredConverters()
    // call, but it fills the same map entry as the others.
    _typeConvertersMap.put(DispatchDao::class,
        DispatchDao_AppDatabase_Impl.requiredConverters)
    _typeConvertersMap.put(FeeLineItemDao::class,
        FeeLineItemDao_AppDatabase_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlaceHistoryItemDao::class,
        PlaceHistoryItemDao_AppDatabase_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * An empty set: no auto-migration in this database needs a user-supplied spec object, so the map
   * passed to createAutoMigrations can stay empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns the automatic schema steps that Room adds to any migrations supplied through its
   * builder. Room picks steps by their start and end versions when the stored version is below 4.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    // Upgrades a version 1 database to version 2.
    _autoMigrations.add(AppDatabase_AutoMigration_1_2_Impl())
    // Upgrades a version 3 database to version 4.
    _autoMigrations.add(AppDatabase_AutoMigration_3_4_Impl())
    return _autoMigrations
  }

  /**
   * Each accessor returns the lazily built DAO from its field, so repeated calls on the same
   * database return the same object.
   */
  public override fun tripsDao(): TripsDao = _tripsDao.value

  public override fun faresDao(): FaresDao = _faresDao.value

  public override fun rideServicesDao(): RideServiceDao = _rideServiceDao.value

  public override fun scheduledRidesDao(): ScheduledRidesDao = _scheduledRidesDao.value

  public override fun profileDao(): ProfileDao = _profileDao.value

  public override fun dispatchDao(): DispatchDao = _dispatchDao.value

  public override fun feeLineItemDao(): FeeLineItemDao = _feeLineItemDao.value

  public override fun placeHistoryItemDao(): PlaceHistoryItemDao = _placeHistoryItemDao.value
}
