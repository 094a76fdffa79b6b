package midanix.ridemeter.sql

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ScheduledRidesDatabase_Impl : ScheduledRidesDatabase() {
    private val _scheduledRidesDao: Lazy<ScheduledRidesDao> = lazy {
        ScheduledRidesDao_ScheduledRidesDatabase_Impl(this)
    }

    override fun createOpenDelegate(): RoomOpenDelegate {
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
                "ae9aaf6ff9fd0baf07402b9693153384", "d04b71b2dc56400fc6e1eb95b3eff865") {
            public override fun createAllTables(connection: SQLiteConnection) {
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `ScheduledRide` (`id` TEXT NOT NULL, `fleet_id` TEXT NOT NULL, `rider_id` TEXT NOT NULL, `preferred_driver_id` TEXT, `assigned_driver_id` TEXT, `trip_preview_id` TEXT, `fleet_engine_trip_id` TEXT, `notes` TEXT, `status` TEXT NOT NULL, `pre_payment_status` TEXT, `trip_preview` TEXT, `rider` TEXT, `preferred_driver` TEXT, `assigned_driver` TEXT, PRIMARY KEY(`id`))")
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL(
                        "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ae9aaf6ff9fd0baf07402b9693153384')")
            }

            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `ScheduledRide`")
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

            public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
                val _columnsScheduledRide: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsScheduledRide.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsScheduledRide.put("fleet_id", TableInfo.Column("fleet_id", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsScheduledRide.put("rider_id", TableInfo.Column("rider_id", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsScheduledRide.put("preferred_driver_id", TableInfo.Column("preferred_driver_id", "TEXT",
                        false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScheduledRide.put("assigned_driver_id", TableInfo.Column("assigned_driver_id", "TEXT",
                        false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScheduledRide.put("trip_preview_id", TableInfo.Column("trip_preview_id", "TEXT", false,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScheduledRide.put("fleet_engine_trip_id", TableInfo.Column("fleet_engine_trip_id", "TEXT",
                        false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScheduledRide.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsScheduledRide.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsScheduledRide.put("pre_payment_status", TableInfo.Column("pre_payment_status", "TEXT", false,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScheduledRide.put("trip_preview", TableInfo.Column("trip_preview", "TEXT", false, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsScheduledRide.put("rider", TableInfo.Column("rider", "TEXT", false, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsScheduledRide.put("preferred_driver", TableInfo.Column("preferred_driver", "TEXT", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsScheduledRide.put("assigned_driver", TableInfo.Column("assigned_driver", "TEXT", false, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysScheduledRide: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesScheduledRide: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoScheduledRide: TableInfo = TableInfo("ScheduledRide", _columnsScheduledRide,
                        _foreignKeysScheduledRide, _indicesScheduledRide)
                val _existingScheduledRide: TableInfo = TableInfo.read(connection, "ScheduledRide")
                if (!_infoScheduledRide.equals(_existingScheduledRide)) {
                    return ValidationResult(false,
                            """
                    |ScheduledRide(midanix.ridemeter.models.ScheduledRide).
                    | Expected:
                    |${_infoScheduledRide}
                    | Found:
                    |${_existingScheduledRide}
                    """.trimMargin())
                }
                return ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "ScheduledRide")
    }

    public override fun clearAllTables() {
        super.performClear(false, "ScheduledRide")
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(ScheduledRidesDao::class,
                ScheduledRidesDao_ScheduledRidesDatabase_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
            List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    override fun scheduledRidesDao(): ScheduledRidesDao = _scheduledRidesDao.value
}
