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
public class FeeLineItemDatabase_Impl : FeeLineItemDatabase() {
  private val _feeLineItemDao: Lazy<FeeLineItemDao> = lazy {
    FeeLineItemDao_AppDatabase_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "7e093ba45e9911373cc02f467b93c4bc", "39febc0eceeb5269f5378918e4c93b9f") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `FeeLineItem` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `currency` TEXT NOT NULL, `unitAmount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7e093ba45e9911373cc02f467b93c4bc')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `FeeLineItem`")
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
        val _columnsFeeLineItem: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFeeLineItem.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsFeeLineItem.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsFeeLineItem.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, 1))
        _columnsFeeLineItem.put("unitAmount", TableInfo.Column("unitAmount", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysFeeLineItem: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFeeLineItem: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFeeLineItem: TableInfo = TableInfo("FeeLineItem", _columnsFeeLineItem,
            _foreignKeysFeeLineItem, _indicesFeeLineItem)
        val _existingFeeLineItem: TableInfo = read(connection, "FeeLineItem")
        if (!_infoFeeLineItem.equals(_existingFeeLineItem)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |FeeLineItem(midanix.ridemeter.models.FeeLineItem).
              | Expected:
              |""".trimMargin() + _infoFeeLineItem + """
              |
              | Found:
              |""".trimMargin() + _existingFeeLineItem)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "FeeLineItem")
  }

  public override fun clearAllTables() {
    super.performClear(false, "FeeLineItem")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FeeLineItemDao::class,
        FeeLineItemDao_AppDatabase_Impl.getRequiredConverters())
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

  override fun feeLineItemDao(): FeeLineItemDao = _feeLineItemDao.value
}
