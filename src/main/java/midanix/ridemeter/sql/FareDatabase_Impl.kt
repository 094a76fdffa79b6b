package midanix.ridemeter.sql

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FareDatabase_Impl : FareDatabase() {
  private val _faresDao: Lazy<FaresDao> = lazy {
    FaresDao_AppDatabase_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "6901a11cba5547ab786a4ef3159eed64", "0ba5743104c57ec10bba1da228698b04") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_fare_table` (`base` REAL NOT NULL, `minute_rate` REAL NOT NULL, `safe_ride_fee` REAL NOT NULL, `minimum_fare` REAL NOT NULL, `cancellation_fee` REAL, `metric` INTEGER NOT NULL, `display_name` TEXT, `mile_rate` REAL NOT NULL, `distanceRounding` REAL DEFAULT null, `taxRate` REAL NOT NULL DEFAULT 0, `minimumFareEnabled` INTEGER NOT NULL DEFAULT true, `isFromFleet` INTEGER NOT NULL, `fleet_id` TEXT, `profileId` TEXT, `currencyCode` TEXT, `fees` TEXT DEFAULT '[]', `distanceTiers` TEXT DEFAULT null, `_id` TEXT NOT NULL, PRIMARY KEY(`_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6901a11cba5547ab786a4ef3159eed64')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `custom_fare_table`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsCustomFareTable: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustomFareTable.put("base", TableInfo.Column("base", "REAL", true, 0, null, 1))
        _columnsCustomFareTable.put("minute_rate", TableInfo.Column("minute_rate", "REAL", true, 0,
            null, 1))
        _columnsCustomFareTable.put("safe_ride_fee", TableInfo.Column("safe_ride_fee", "REAL", true,
            0, null, 1))
        _columnsCustomFareTable.put("minimum_fare", TableInfo.Column("minimum_fare", "REAL", true, 0,
            null, 1))
        _columnsCustomFareTable.put("cancellation_fee", TableInfo.Column("cancellation_fee", "REAL",
            false, 0, null, 1))
        _columnsCustomFareTable.put("metric", TableInfo.Column("metric", "INTEGER", true, 0, null,
            1))
        _columnsCustomFareTable.put("display_name", TableInfo.Column("display_name", "TEXT", false,
            0, null, 1))
        _columnsCustomFareTable.put("mile_rate", TableInfo.Column("mile_rate", "REAL", true, 0, null,
            1))
        _columnsCustomFareTable.put("distanceRounding", TableInfo.Column("distanceRounding", "REAL",
            false, 0, "null", 1))
        _columnsCustomFareTable.put("taxRate", TableInfo.Column("taxRate", "REAL", true, 0, "0", 1))
        _columnsCustomFareTable.put("minimumFareEnabled",
            TableInfo.Column("minimumFareEnabled", "INTEGER", true, 0, "true", 1))
        _columnsCustomFareTable.put("isFromFleet", TableInfo.Column("isFromFleet", "INTEGER", true,
            0, null, 1))
        _columnsCustomFareTable.put("fleet_id", TableInfo.Column("fleet_id", "TEXT", false, 0, null,
            1))
        _columnsCustomFareTable.put("profileId", TableInfo.Column("profileId", "TEXT", false, 0,
            null, 1))
        _columnsCustomFareTable.put("currencyCode", TableInfo.Column("currencyCode", "TEXT", false,
            0, null, 1))
        _columnsCustomFareTable.put("fees", TableInfo.Column("fees", "TEXT", false, 0, "\'[]\'", 1))
        _columnsCustomFareTable.put("distanceTiers", TableInfo.Column("distanceTiers", "TEXT", false,
            0, "null", 1))
        _columnsCustomFareTable.put("_id", TableInfo.Column("_id", "TEXT", true, 1, null, 1))
        val _foreignKeysCustomFareTable: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomFareTable: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCustomFareTable: TableInfo = TableInfo("custom_fare_table",
            _columnsCustomFareTable, _foreignKeysCustomFareTable, _indicesCustomFareTable)
        val _existingCustomFareTable: TableInfo = read(connection, "custom_fare_table")
        if (!_infoCustomFareTable.equals(_existingCustomFareTable)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |custom_fare_table(midanix.ridemeter.models.Fare).
              | Expected:
              |""".trimMargin() + _infoCustomFareTable + """
              |
              | Found:
              |""".trimMargin() + _existingCustomFareTable)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "custom_fare_table")
  }

  public override fun clearAllTables() {
    super.performClear(false, "custom_fare_table")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FaresDao::class, FaresDao_AppDatabase_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  override fun faresDao(): FaresDao = _faresDao.value
}
