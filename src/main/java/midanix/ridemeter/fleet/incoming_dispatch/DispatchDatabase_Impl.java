/*
 * Builds the version-3 Dispatch database. It creates the schema on a fresh install, upgrades older
 * files through the two auto-migrations, checks the result against the expected table layout and
 * hands out one shared DispatchDao. createOpenHelper plugs a RoomOpenHelper delegate into the
 * configured SQLite helper factory. The delegate's hooks run on create, open, migration and
 * validation, and pass create, open and destructive-migration events on to registered callbacks.
 * The CREATE statement, the migrations and onValidateSchema must describe the same columns, or
 * opening fails validation.
 */
package midanix.ridemeter.fleet.incoming_dispatch;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DispatchDatabase_Impl extends DispatchDatabase {
  // Cached DAO, built lazily by dispatchDao. It is volatile so that a thread reading it outside
  // the lock sees a fully built instance.
  private volatile DispatchDao _dispatchDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Delegate(3) is the schema version this class creates and validates, and files at 1 or 2
    // reach it through getAutoMigrations. The first string after the delegate is the identity hash
    // that createAllTables writes.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Creates the table directly at version 3 with every column, so a new install runs no
        // migration. is_dirty carries the same DEFAULT false that the 1-to-2 migration adds and
        // that validation expects.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Dispatch` (`id` TEXT NOT NULL, `dispatch_location` TEXT NOT NULL, `dispatch_time_out_threshold_ms` INTEGER NOT NULL, `dispatcher_user_id` TEXT NOT NULL, `expiration_time_stamp_ms` INTEGER NOT NULL, `target_accepted_dispatch` INTEGER NOT NULL, `target_user_id` TEXT NOT NULL, `distance_meters` INTEGER, `duration` TEXT, `encoded_polyline` TEXT, `dispatch_status` TEXT NOT NULL, `dispatch_destination` TEXT, `destination_dispatch_duration` TEXT, `destination_distance_meters` INTEGER, `has_target_viewed` INTEGER NOT NULL, `is_dirty` INTEGER NOT NULL DEFAULT false, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id keeps a single row holding the identity hash that Room
        // compares on later opens.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0f97b509e73e25ae21e351abd544027e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Drops the only table this database owns, then tells each registered callback that the
        // data is gone.
        db.execSQL("DROP TABLE IF EXISTS `Dispatch`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase is set and the invalidation tracker is started before the callbacks run, so a
        // callback that queries or observes the database finds it ready.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Removes FTS sync triggers before migrations change tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each Column gives the name, SQL type, NOT NULL flag, primary-key position (1 for id, 0
        // for the rest) and default text.
        final HashMap<String, TableInfo.Column> _columnsDispatch = new HashMap<String, TableInfo.Column>(16);
        _columnsDispatch.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDispatch.put("dispatch_location", new TableInfo.Column("dispatch_location", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDispatch.put("dispatch_time_out_threshold_ms", new TableInfo.Column("dispatch_time_out_threshold_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDispatch.put("dispatcher_user_id", new TableInfo.Column("dispatcher_user_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDispatch.put("expiration_time_stamp_ms", new TableInfo.Column("expiration_time_stamp_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDispatch.put("target_accepted_dispatch", new TableInfo.Column("target_accepted_dispatch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDispatch.put("target_user_id", new TableInfo.Column("target_user_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDispatch.put("distance_meters", new TableInfo.Column("distance_meters", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDispatch.put("duration", new TableInfo.Column("duration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDispatch.put("encoded_polyline", new TableInfo.Column("encoded_polyline", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDispatch.put("dispatch_status", new TableInfo.Column("dispatch_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDispatch.put("dispatch_destination", new TableInfo.Column("dispatch_destination", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDispatch.put("destination_dispatch_duration", new TableInfo.Column("destination_dispatch_duration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDispatch.put("destination_distance_meters", new TableInfo.Column("destination_distance_meters", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDispatch.put("has_target_viewed", new TableInfo.Column("has_target_viewed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is stored as the text false. It must match what TableInfo reads back from
        // the file, or validation fails.
        _columnsDispatch.put("is_dirty", new TableInfo.Column("is_dirty", "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDispatch = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDispatch = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDispatch = new TableInfo("Dispatch", _columnsDispatch, _foreignKeysDispatch, _indicesDispatch);
        // Reads the real layout from the open file. equals then compares columns, foreign keys and
        // indices, and both expected sets are empty.
        final TableInfo _existingDispatch = TableInfo.read(db, "Dispatch");
        if (!_infoDispatch.equals(_existingDispatch)) {
          // The mismatch message prints both layouts, so the differing column shows up in the
          // failure Room reports.
          return new RoomOpenHelper.ValidationResult(false, "Dispatch(midanix.ridemeter.models.Dispatch).\n"
                  + " Expected:\n" + _infoDispatch + "\n"
                  + " Found:\n" + _existingDispatch);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0f97b509e73e25ae21e351abd544027e", "50c076f0b75d30e6926b79ca4f9dcc60");
    // Names the file after config.name and attaches the Room callback, so the factory-built helper
    // runs the hooks above when the file opens.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Empties Dispatch. Passing false tells Room there are no foreign keys to handle around the
    // delete.
    super.performClear(false, "Dispatch");
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so observers are notified only for changes to Dispatch.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Dispatch");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Reports the converter classes that DispatchDao_Impl says it needs, keyed by the DAO type.
    _typeConvertersMap.put(DispatchDao.class, DispatchDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Returns an empty set because neither Dispatch auto-migration takes a spec class.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    // The two entries are listed in version order, and together 1 to 2 and 2 to 3 bring a file at
    // 1 or 2 up to 3.
    _autoMigrations.add(new DispatchDatabase_AutoMigration_1_2_Impl());
    _autoMigrations.add(new DispatchDatabase_AutoMigration_2_3_Impl());
    return _autoMigrations;
  }

  @Override
  public DispatchDao dispatchDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // null check inside the lock stops two threads from each building one.
    if (_dispatchDao != null) {
      return _dispatchDao;
    } else {
      synchronized(this) {
        if(_dispatchDao == null) {
          _dispatchDao = new DispatchDao_Impl(this);
        }
        return _dispatchDao;
      }
    }
  }
}
