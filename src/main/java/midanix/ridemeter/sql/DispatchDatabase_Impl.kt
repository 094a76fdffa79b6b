/*
 * Implements DispatchDatabase on Room. A fresh install builds the single Dispatch table directly,
 * and older files are carried to version 4 through three chained column-adding migrations. The
 * table's shape is then checked before use, and the invalidation tracker is set up for Dispatch so
 * the DAO's Flow queries re-emit after writes. The create SQL, the validation map and the
 * migrations must all describe the same columns, or opening fails.
 */
package midanix.ridemeter.sql

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

class DispatchDatabase_Impl : DispatchDatabase() {
    /**
     * Built on the first dispatchDao() call and reused afterwards, so every caller shares one DAO
     * bound to this database.
     */
    private val _dispatchDao: Lazy<DispatchDao> = lazy {
        DispatchDao_DispatchDatabase_Impl(this)
    }

    override fun createOpenDelegate(): RoomOpenDelegate {
        // Version 4 must equal the target of the last migration in createAutoMigrations. The first
        // hash is written into room_master_table on create and compared on later opens.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "5eadac1b9d7e944dafd7070eafa26b6f", "bac4a6961c9987b493fd1b6e07eebb76") {
            override fun createAllTables(connection: SQLiteConnection) {
                // Creates the table directly in its version 4 shape, so a fresh install runs no
                // migrations; the defaults here must match those in onValidateSchema.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `Dispatch` (`id` TEXT NOT NULL, `dispatch_location` TEXT NOT NULL, `dispatch_time_out_threshold_ms` INTEGER NOT NULL, `dispatcher_user_id` TEXT NOT NULL, `expiration_time_stamp_ms` INTEGER NOT NULL, `target_accepted_dispatch` INTEGER NOT NULL, `target_user_id` TEXT NOT NULL, `distance_meters` INTEGER, `duration` TEXT, `encoded_polyline` TEXT, `dispatch_status` TEXT NOT NULL, `dispatch_destination` TEXT, `destination_dispatch_duration` TEXT, `destination_distance_meters` INTEGER, `has_target_viewed` INTEGER NOT NULL, `is_dirty` INTEGER NOT NULL DEFAULT false, `notes_for_driver` TEXT DEFAULT null, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE keeps a single row with this fixed id, so recreating the
                // tables overwrites the stored hash instead of adding another row.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5eadac1b9d7e944dafd7070eafa26b6f')")
            }

            override fun dropAllTables(connection: SQLiteConnection) {
                // Only Dispatch is dropped; room_master_table stays.
                connection.execSQL("DROP TABLE IF EXISTS `Dispatch`")
            }

            override fun onCreate(connection: SQLiteConnection) {
            }

            override fun onOpen(connection: SQLiteConnection) {
                // Without this, writes would not notify the Flow queries in DispatchDao.
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
                // Removes any FTS sync triggers before migrations alter tables.
                dropFtsSyncTriggers(connection)
            }

            override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Builds the expected description of Dispatch column by column, reads the actual table
            // and succeeds only if the two are equal; on failure the message prints both.
            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsDispatch: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // The third argument marks NOT NULL and the fourth is the primary-key position: 1
                // for id and 0 for every column outside the key.
                _columnsDispatch.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("dispatch_location", TableInfo.Column("dispatch_location", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("dispatch_time_out_threshold_ms", TableInfo.Column("dispatch_time_out_threshold_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("dispatcher_user_id", TableInfo.Column("dispatcher_user_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("expiration_time_stamp_ms", TableInfo.Column("expiration_time_stamp_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("target_accepted_dispatch", TableInfo.Column("target_accepted_dispatch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("target_user_id", TableInfo.Column("target_user_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("distance_meters", TableInfo.Column("distance_meters", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("duration", TableInfo.Column("duration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("encoded_polyline", TableInfo.Column("encoded_polyline", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("dispatch_status", TableInfo.Column("dispatch_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("dispatch_destination", TableInfo.Column("dispatch_destination", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("destination_dispatch_duration", TableInfo.Column("destination_dispatch_duration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("destination_distance_meters", TableInfo.Column("destination_distance_meters", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("has_target_viewed", TableInfo.Column("has_target_viewed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // The defaults "false" and "null" must stay in step with the literals used by the
                // migrations and createAllTables, or upgraded files fail validation.
                _columnsDispatch.put("is_dirty", TableInfo.Column("is_dirty", "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY))
                _columnsDispatch.put("notes_for_driver", TableInfo.Column("notes_for_driver", "TEXT", false, 0, "null", TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysDispatch: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesDispatch: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoDispatch: TableInfo = TableInfo("Dispatch", _columnsDispatch, _foreignKeysDispatch, _indicesDispatch)
                val _existingDispatch: TableInfo = read(connection, "Dispatch")
                // Any difference, such as a missing column or changed nullability, returns an
                // invalid result.
                if (!_infoDispatch.equals(_existingDispatch)) {
                    return RoomOpenDelegate.ValidationResult(false, "Dispatch(midanix.ridemeter.models.Dispatch).\n Expected:\n${_infoDispatch}\n Found:\n${_existingDispatch}")
                }
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        // Both maps stay empty because Dispatch is a plain table and the only one watched.
        val shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, shadowTablesMap, viewTables, "Dispatch")
    }

    override fun clearAllTables() {
        // Deletes every row of Dispatch but keeps the table.
        super.performClear(false, "Dispatch")
    }

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        // Lists the converter classes that DispatchDao's implementation depends on, keyed by the
        // DAO interface.
        _typeConvertersMap.put(DispatchDao::class, DispatchDao_DispatchDatabase_Impl.requiredConverters)
        return _typeConvertersMap
    }

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        // Empty because none of the three migrations takes a spec object.
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        // Applied in chain order: a version 1 file runs all three migrations in turn to reach 4,
        // while a version 3 file runs only the last.
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        _autoMigrations.add(DispatchDatabase_AutoMigration_1_2_Impl())
        _autoMigrations.add(DispatchDatabase_AutoMigration_2_3_Impl())
        _autoMigrations.add(DispatchDatabase_AutoMigration_3_4_Impl())
        return _autoMigrations
    }

  override fun dispatchDao(): DispatchDao = _dispatchDao.value
}
