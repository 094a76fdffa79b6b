/*
 * Supplies Room's concrete database. On first creation it builds the RideService table and records
 * its identity hash. On later opens it checks the existing table column by column against the
 * version-4 layout. It also provides three auto-migrations that bring older files to version 4.
 * Each open starts the invalidation tracker that drives DAO Flows, and one DAO instance is created
 * lazily and shared.
 */
package midanix.ridemeter.sql

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RideServiceDatabase_Impl : RideServiceDatabase() {
  /**
   * Created on the first rideServicesDao call and reused afterwards.
   */
  private val _rideServiceDao: Lazy<RideServiceDao> = lazy {
      RideServiceDao_RideServiceDatabase_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Holds version 4 plus the identity hashes that Room compares with the value stored in
    // room_master_table to detect a schema that does not match.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "8743c468d4db504b51b4ab524ee620f0", "10749e11f514bd9115e6bbf9ecd43edf") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // This layout must equal the result of migrating from 3 to 4; otherwise a migrated
        // database fails validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `RideService` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `selectedFareIndex` INTEGER NOT NULL, `name` TEXT NOT NULL, `serviceName` TEXT, `options` TEXT NOT NULL, `isCustom` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8743c468d4db504b51b4ab524ee620f0')")
      }

      // Only RideService is dropped when the tables are removed.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `RideService`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts the invalidation tracker on this connection so that table changes reach observing
        // Flows.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRideService: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type, notNull, primary key position and default; id is primary
        // key column 1.
        _columnsRideService.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsRideService.put("selectedFareIndex", TableInfo.Column("selectedFareIndex", "INTEGER", true, 0, null, 1))
        _columnsRideService.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        // serviceName and isCustom are nullable here, matching the 3 to 4 migration and the
        // nullable entity fields.
        _columnsRideService.put("serviceName", TableInfo.Column("serviceName", "TEXT", false, 0, null, 1))
        _columnsRideService.put("options", TableInfo.Column("options", "TEXT", true, 0, null, 1))
        _columnsRideService.put("isCustom", TableInfo.Column("isCustom", "INTEGER", false, 0, null, 1))
        val _foreignKeysRideService: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRideService: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRideService: TableInfo = TableInfo("RideService", _columnsRideService, _foreignKeysRideService, _indicesRideService)
        val _existingRideService: TableInfo = read(connection, "RideService")
        // Any difference in columns, foreign keys or indices yields a failed result whose message
        // prints the expected and found layouts.
        if (!_infoRideService.equals(_existingRideService)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |RideService(midanix.ridemeter.models.RideService).
              | Expected:
              |""".trimMargin() + _infoRideService + """
              |
              | Found:
              |""".trimMargin() + _existingRideService)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only RideService is tracked, with no shadow tables or views.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "RideService")
  }

  public override fun clearAllTables() {
    // Empties RideService; false is passed because the table has no foreign keys.
    super.performClear(false, "RideService")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps the DAO to its required converters, which is an empty list.
    _typeConvertersMap.put(RideServiceDao::class, RideServiceDao_RideServiceDatabase_Impl.requiredConverters)
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty because none of the migrations uses an AutoMigrationSpec.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    // There is one step per version, and Room chains them, so a version-1 file runs all three in
    // order.
    _autoMigrations.add(RideServiceDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(RideServiceDatabase_AutoMigration_2_3_Impl())
    _autoMigrations.add(RideServiceDatabase_AutoMigration_3_4_Impl())
    return _autoMigrations
  }

  override fun rideServicesDao(): RideServiceDao = _rideServiceDao.value
}
