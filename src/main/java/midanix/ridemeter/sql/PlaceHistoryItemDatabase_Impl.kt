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
public class PlaceHistoryItemDatabase_Impl : PlaceHistoryItemDatabase() {
  private val _placeHistoryItemDao: Lazy<PlaceHistoryItemDao> = lazy {
    PlaceHistoryItemDao_AppDatabase_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "b0834803fc64b5375c208ac87eb2755a", "19539e758d0aff0bc299494a27ab7a08") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `PlaceHistoryItem` (`id` TEXT NOT NULL, `name` TEXT, `placeID` TEXT, `coordinate` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `last_used_at` INTEGER NOT NULL DEFAULT 0, `formattedAddress` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b0834803fc64b5375c208ac87eb2755a')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `PlaceHistoryItem`")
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
        val _columnsPlaceHistoryItem: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlaceHistoryItem.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsPlaceHistoryItem.put("name", TableInfo.Column("name", "TEXT", false, 0, null, 1))
        _columnsPlaceHistoryItem.put("placeID", TableInfo.Column("placeID", "TEXT", false, 0, null,
            1))
        _columnsPlaceHistoryItem.put("coordinate", TableInfo.Column("coordinate", "TEXT", true, 0,
            null, 1))
        _columnsPlaceHistoryItem.put("created_at", TableInfo.Column("created_at", "INTEGER", true,
            0, null, 1))
        _columnsPlaceHistoryItem.put("last_used_at", TableInfo.Column("last_used_at", "INTEGER",
            true, 0, "0", 1))
        _columnsPlaceHistoryItem.put("formattedAddress", TableInfo.Column("formattedAddress", "TEXT",
            false, 0, null, 1))
        val _foreignKeysPlaceHistoryItem: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaceHistoryItem: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaceHistoryItem: TableInfo = TableInfo("PlaceHistoryItem",
            _columnsPlaceHistoryItem, _foreignKeysPlaceHistoryItem, _indicesPlaceHistoryItem)
        val _existingPlaceHistoryItem: TableInfo = read(connection, "PlaceHistoryItem")
        if (!_infoPlaceHistoryItem.equals(_existingPlaceHistoryItem)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |PlaceHistoryItem(midanix.ridemeter.models.PlaceHistoryItem).
              | Expected:
              |""".trimMargin() + _infoPlaceHistoryItem + """
              |
              | Found:
              |""".trimMargin() + _existingPlaceHistoryItem)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "PlaceHistoryItem")
  }

  public override fun clearAllTables() {
    super.performClear(false, "PlaceHistoryItem")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PlaceHistoryItemDao::class,
        PlaceHistoryItemDao_AppDatabase_Impl.getRequiredConverters())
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

  override fun placeHistoryItemDao(): PlaceHistoryItemDao = _placeHistoryItemDao.value
}
