/*
 * Stores Dispatch records in a SQLite table through Room and reads them back as objects. The
 * constructor builds statement adapters that turn a Dispatch into bound parameters, and the
 * suspend write methods run those adapters inside a transaction on Room's coroutine executor. The
 * three reads return Flows that run their query again whenever Room reports a change to the
 * Dispatch table, rebuilding each cursor row into a Dispatch. Writes and reads share one
 * JsonTypeConverters instance, so location and status values are stored as the strings it
 * produces. Booleans are stored as 0 or 1, and nullable numbers and strings are stored as SQL
 * NULL.
 */
package midanix.ridemeter.fleet.incoming_dispatch;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import midanix.ridemeter.models.Dispatch;
import midanix.ridemeter.models.DispatchLocation;
import midanix.ridemeter.models.DispatchStatus;
import midanix.ridemeter.sql.JsonTypeConverters;

/**
 * Implements DispatchDao by running Room statements against the database passed to the
 * constructor. Every query and write goes through that one RoomDatabase.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DispatchDao_Impl implements DispatchDao {
  // Database shared by the adapters, the transactions in insert and update, and every Flow query.
  // Flows also watch it for changes to the Dispatch table.
  private final RoomDatabase __db;

  // Writes a whole Dispatch with INSERT OR REPLACE, so inserting a row that breaks a uniqueness
  // constraint replaces the existing row instead of failing.
  private final EntityInsertionAdapter<Dispatch> __insertionAdapterOfDispatch;

  private final EntityDeletionOrUpdateAdapter<Dispatch> __deletionAdapterOfDispatch;

  // Rewrites every column of the row whose id matches the Dispatch's id. The OR ABORT clause makes
  // a constraint conflict fail the statement.
  private final EntityDeletionOrUpdateAdapter<Dispatch> __updateAdapterOfDispatch;

  // Used in both directions: the from* methods serialize when binding, and the to* methods parse
  // when reading. Values already stored depend on its string format, so changing that format
  // affects existing rows.
  private final JsonTypeConverters __jsonTypeConverters = new JsonTypeConverters();

  // Builds the insert and update adapters once; each holds its SQL and a bind method that maps
  // Dispatch getters onto numbered parameters.
  public DispatchDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDispatch = new EntityInsertionAdapter<Dispatch>(__db) {
      @Override
      protected String createQuery() {
        // The column order here sets the 1-based positions used in bind below. There are 16
        // columns and 16 placeholders, so adding a field means changing the column list, the
        // placeholder count and the bind indices together.
        return "INSERT OR REPLACE INTO `Dispatch` (`id`,`dispatch_location`,`dispatch_time_out_threshold_ms`,`dispatcher_user_id`,`expiration_time_stamp_ms`,`target_accepted_dispatch`,`target_user_id`,`distance_meters`,`duration`,`encoded_polyline`,`dispatch_status`,`dispatch_destination`,`destination_dispatch_duration`,`destination_distance_meters`,`has_target_viewed`,`is_dirty`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Dispatch value) {
        // Positions follow the column list above: 1 is id and 16 is is_dirty. The id, the
        // location, the dispatcher id and the target user id are bound without a null check.
        stmt.bindString(1, value.getId());
        final String _tmp;
        // The pickup location is stored as the converter's string form and parsed back by
        // toDispatchLocation on read.
        _tmp = __jsonTypeConverters.fromDispatchLocation(value.getDispatch_location());
        stmt.bindString(2, _tmp);
        stmt.bindLong(3, value.getDispatch_time_out_threshold_ms());
        stmt.bindString(4, value.getDispatcher_user_id());
        stmt.bindLong(5, value.getExpiration_time_stamp_ms());
        final int _tmp_1;
        // Booleans become integers: true is 1 and false is 0. The readers treat any nonzero value
        // as true.
        _tmp_1 = value.getTarget_accepted_dispatch() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        stmt.bindString(7, value.getTarget_user_id());
        // A nullable Integer: null becomes SQL NULL and any other value is bound as a long. For
        // example, 1500 meters is stored as the integer 1500.
        if (value.getDistance_meters() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getDistance_meters());
        }
        // Duration is kept as text, not as a number, and may be NULL.
        if (value.getDuration() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDuration());
        }
        if (value.getEncoded_polyline() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getEncoded_polyline());
        }
        final String _tmp_2;
        // The status is stored as a string from the converter. The readers parse it back without a
        // null check, so this column always has a value.
        _tmp_2 = __jsonTypeConverters.fromDispatchStatus(value.getDispatch_status());
        stmt.bindString(11, _tmp_2);
        final String _tmp_3;
        // The destination is optional. When it is null the converter is skipped and the column
        // gets NULL, so the converter only ever receives a non-null location.
        if (value.getDispatch_destination() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = __jsonTypeConverters.fromDispatchLocation(value.getDispatch_destination());
        }
        // Checked separately so that a null result from the converter is also bound as NULL rather
        // than passed to bindString.
        if (_tmp_3 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_3);
        }
        if (value.getDestination_dispatch_duration() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getDestination_dispatch_duration());
        }
        // Same null handling as distance_meters. Reads use isNull, so NULL and 0 stay distinct.
        if (value.getDestination_distance_meters() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getDestination_distance_meters());
        }
        final int _tmp_4;
        _tmp_4 = value.getHas_target_viewed() ? 1 : 0;
        stmt.bindLong(15, _tmp_4);
        final int _tmp_5;
        // The dirty flag is stored as 1 or 0. getAllDirtyItems matches is_dirty = 1, so rows
        // written with true are the ones it returns.
        _tmp_5 = value.is_dirty() ? 1 : 0;
        stmt.bindLong(16, _tmp_5);
      }
    };
    this.__deletionAdapterOfDispatch = new EntityDeletionOrUpdateAdapter<Dispatch>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `Dispatch` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Dispatch value) {
        stmt.bindString(1, value.getId());
      }
    };
    this.__updateAdapterOfDispatch = new EntityDeletionOrUpdateAdapter<Dispatch>(__db) {
      @Override
      protected String createQuery() {
        // SET lists all 16 columns, including id, and the WHERE clause adds a 17th placeholder.
        // When no row has the given id, nothing is written.
        return "UPDATE OR ABORT `Dispatch` SET `id` = ?,`dispatch_location` = ?,`dispatch_time_out_threshold_ms` = ?,`dispatcher_user_id` = ?,`expiration_time_stamp_ms` = ?,`target_accepted_dispatch` = ?,`target_user_id` = ?,`distance_meters` = ?,`duration` = ?,`encoded_polyline` = ?,`dispatch_status` = ?,`dispatch_destination` = ?,`destination_dispatch_duration` = ?,`destination_distance_meters` = ?,`has_target_viewed` = ?,`is_dirty` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Dispatch value) {
        // Positions 1 to 16 are bound exactly as in the insert adapter, so both adapters store the
        // same values.
        stmt.bindString(1, value.getId());
        final String _tmp;
        _tmp = __jsonTypeConverters.fromDispatchLocation(value.getDispatch_location());
        stmt.bindString(2, _tmp);
        stmt.bindLong(3, value.getDispatch_time_out_threshold_ms());
        stmt.bindString(4, value.getDispatcher_user_id());
        stmt.bindLong(5, value.getExpiration_time_stamp_ms());
        final int _tmp_1;
        _tmp_1 = value.getTarget_accepted_dispatch() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        stmt.bindString(7, value.getTarget_user_id());
        if (value.getDistance_meters() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getDistance_meters());
        }
        if (value.getDuration() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDuration());
        }
        if (value.getEncoded_polyline() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getEncoded_polyline());
        }
        final String _tmp_2;
        _tmp_2 = __jsonTypeConverters.fromDispatchStatus(value.getDispatch_status());
        stmt.bindString(11, _tmp_2);
        final String _tmp_3;
        if (value.getDispatch_destination() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = __jsonTypeConverters.fromDispatchLocation(value.getDispatch_destination());
        }
        if (_tmp_3 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_3);
        }
        if (value.getDestination_dispatch_duration() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getDestination_dispatch_duration());
        }
        if (value.getDestination_distance_meters() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getDestination_distance_meters());
        }
        final int _tmp_4;
        _tmp_4 = value.getHas_target_viewed() ? 1 : 0;
        stmt.bindLong(15, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.is_dirty() ? 1 : 0;
        stmt.bindLong(16, _tmp_5);
        // The 17th parameter fills WHERE id = ? with the same id as position 1. The row is found
        // by its current id and its id stays unchanged.
        stmt.bindString(17, value.getId());
      }
    };
  }

  // Suspend insert. CoroutinesRoom.execute runs the callable on Room's transaction executor and
  // resumes p1 with Unit. A row that conflicts on a unique column is replaced, not rejected.
  @Override
  public Object insert(final Dispatch obj, final Continuation<? super Unit> p1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // setTransactionSuccessful is reached only if the insert does not throw. endTransaction in
        // finally then commits, or rolls back when an exception skipped that call.
        __db.beginTransaction();
        try {
          __insertionAdapterOfDispatch.insert(obj);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  // Suspend update, with the same transaction pattern as insert. The row count returned by handle
  // is discarded, so a Dispatch whose id is not in the table completes without error and changes
  // nothing.
  @Override
  public Object update(final Dispatch obj, final Continuation<? super Unit> p1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Binds all 17 parameters from obj and runs the UPDATE once.
          __updateAdapterOfDispatch.handle(obj);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  // Returns a Flow of the single Dispatch with this id. It emits null when no row matches and
  // emits again after each change to the Dispatch table.
  @Override
  public Flow<Dispatch> getItemById(final String itemId) {
    final String _sql = "SELECT * FROM Dispatch WHERE id = ?";
    // A pooled query with one argument. It is bound once here and reused by every run of the Flow,
    // then returned to the pool in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, itemId);
    // false means the read is not wrapped in a transaction. The table list names the Dispatch
    // table, whose changes make the Flow query again.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"Dispatch"}, new Callable<Dispatch>() {
      @Override
      public Dispatch call() throws Exception {
        // Runs the bound statement with no cancellation signal. A fresh cursor is opened on each
        // run and closed in finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run. getColumnIndexOrThrow fails when a
          // column is missing from SELECT *, for example when the table schema and this mapping
          // disagree.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDispatchLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_location");
          final int _cursorIndexOfDispatchTimeOutThresholdMs = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_time_out_threshold_ms");
          final int _cursorIndexOfDispatcherUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatcher_user_id");
          final int _cursorIndexOfExpirationTimeStampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_time_stamp_ms");
          final int _cursorIndexOfTargetAcceptedDispatch = CursorUtil.getColumnIndexOrThrow(_cursor, "target_accepted_dispatch");
          final int _cursorIndexOfTargetUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_user_id");
          final int _cursorIndexOfDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "distance_meters");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfEncodedPolyline = CursorUtil.getColumnIndexOrThrow(_cursor, "encoded_polyline");
          final int _cursorIndexOfDispatchStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_status");
          final int _cursorIndexOfDispatchDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_destination");
          final int _cursorIndexOfDestinationDispatchDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_dispatch_duration");
          final int _cursorIndexOfDestinationDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_distance_meters");
          final int _cursorIndexOfHasTargetViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "has_target_viewed");
          final int _cursorIndexOfIsDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "is_dirty");
          final Dispatch _result;
          // Only the first row is read. When the cursor is empty, the result is null.
          if(_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final DispatchLocation _tmpDispatch_location;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDispatchLocation);
            // Read with no isNull check, so the converter receives whatever string is stored in
            // this column.
            _tmpDispatch_location = __jsonTypeConverters.toDispatchLocation(_tmp);
            final long _tmpDispatch_time_out_threshold_ms;
            _tmpDispatch_time_out_threshold_ms = _cursor.getLong(_cursorIndexOfDispatchTimeOutThresholdMs);
            final String _tmpDispatcher_user_id;
            _tmpDispatcher_user_id = _cursor.getString(_cursorIndexOfDispatcherUserId);
            final long _tmpExpiration_time_stamp_ms;
            _tmpExpiration_time_stamp_ms = _cursor.getLong(_cursorIndexOfExpirationTimeStampMs);
            final boolean _tmpTarget_accepted_dispatch;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfTargetAcceptedDispatch);
            // Any nonzero integer counts as true: 1 gives true and 0 gives false.
            _tmpTarget_accepted_dispatch = _tmp_1 != 0;
            final String _tmpTarget_user_id;
            _tmpTarget_user_id = _cursor.getString(_cursorIndexOfTargetUserId);
            final Integer _tmpDistance_meters;
            // isNull is checked first because getInt returns 0 for NULL, which would turn a
            // missing distance into 0 meters.
            if (_cursor.isNull(_cursorIndexOfDistanceMeters)) {
              _tmpDistance_meters = null;
            } else {
              _tmpDistance_meters = _cursor.getInt(_cursorIndexOfDistanceMeters);
            }
            final String _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            }
            final String _tmpEncoded_polyline;
            if (_cursor.isNull(_cursorIndexOfEncodedPolyline)) {
              _tmpEncoded_polyline = null;
            } else {
              _tmpEncoded_polyline = _cursor.getString(_cursorIndexOfEncodedPolyline);
            }
            final DispatchStatus _tmpDispatch_status;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfDispatchStatus);
            _tmpDispatch_status = __jsonTypeConverters.toDispatchStatus(_tmp_2);
            final DispatchLocation _tmpDispatch_destination;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfDispatchDestination)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfDispatchDestination);
            }
            // A NULL destination stays null without calling the converter, mirroring the write
            // side.
            _tmpDispatch_destination = _tmp_3 == null ? null : __jsonTypeConverters.toDispatchLocation(_tmp_3);
            final String _tmpDestination_dispatch_duration;
            if (_cursor.isNull(_cursorIndexOfDestinationDispatchDuration)) {
              _tmpDestination_dispatch_duration = null;
            } else {
              _tmpDestination_dispatch_duration = _cursor.getString(_cursorIndexOfDestinationDispatchDuration);
            }
            final Integer _tmpDestination_distance_meters;
            if (_cursor.isNull(_cursorIndexOfDestinationDistanceMeters)) {
              _tmpDestination_distance_meters = null;
            } else {
              _tmpDestination_distance_meters = _cursor.getInt(_cursorIndexOfDestinationDistanceMeters);
            }
            final boolean _tmpHas_target_viewed;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasTargetViewed);
            _tmpHas_target_viewed = _tmp_4 != 0;
            final boolean _tmp_is_dirty;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsDirty);
            _tmp_is_dirty = _tmp_5 != 0;
            // The 16 column values go to the constructor in table order. The 17th argument has no
            // column here and is always passed as null on reads.
            _result = new Dispatch(_tmpId,_tmpDispatch_location,_tmpDispatch_time_out_threshold_ms,_tmpDispatcher_user_id,_tmpExpiration_time_stamp_ms,_tmpTarget_accepted_dispatch,_tmpTarget_user_id,_tmpDistance_meters,_tmpDuration,_tmpEncoded_polyline,_tmpDispatch_status,_tmpDispatch_destination,_tmpDestination_dispatch_duration,_tmpDestination_distance_meters,_tmpHas_target_viewed,_tmp_is_dirty,null);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closes only the cursor; the statement stays acquired so the next emission can reuse
          // it.
          _cursor.close();
        }
      }

      // Releases the pooled statement once the callable is garbage-collected, which happens after
      // the Flow is no longer referenced.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a Flow of every Dispatch whose target_user_id equals currentUserId. It emits an empty
  // list when none match and a new list after each change to the Dispatch table.
  @Override
  public Flow<List<Dispatch>> getDispatchesThatMatchTargetUser(final String currentUserId) {
    final String _sql = "SELECT * FROM Dispatch WHERE target_user_id = ?";
    // One bound argument, acquired once and reused across emissions, as in getItemById.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, currentUserId);
    // Uses the same observed table and non-transactional read as getItemById, but the callable
    // returns a list instead of a single row.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"Dispatch"}, new Callable<List<Dispatch>>() {
      @Override
      public List<Dispatch> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name on each run before any row is read, so a missing
          // column fails even when the result is empty.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDispatchLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_location");
          final int _cursorIndexOfDispatchTimeOutThresholdMs = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_time_out_threshold_ms");
          final int _cursorIndexOfDispatcherUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatcher_user_id");
          final int _cursorIndexOfExpirationTimeStampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_time_stamp_ms");
          final int _cursorIndexOfTargetAcceptedDispatch = CursorUtil.getColumnIndexOrThrow(_cursor, "target_accepted_dispatch");
          final int _cursorIndexOfTargetUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_user_id");
          final int _cursorIndexOfDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "distance_meters");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfEncodedPolyline = CursorUtil.getColumnIndexOrThrow(_cursor, "encoded_polyline");
          final int _cursorIndexOfDispatchStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_status");
          final int _cursorIndexOfDispatchDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_destination");
          final int _cursorIndexOfDestinationDispatchDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_dispatch_duration");
          final int _cursorIndexOfDestinationDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_distance_meters");
          final int _cursorIndexOfHasTargetViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "has_target_viewed");
          final int _cursorIndexOfIsDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "is_dirty");
          // The capacity is the row count, so the list does not grow while rows are added. For
          // example, three matching rows give a list of capacity 3.
          final List<Dispatch> _result = new ArrayList<Dispatch>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row once, in the
          // order SQLite returns them.
          while(_cursor.moveToNext()) {
            final Dispatch _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final DispatchLocation _tmpDispatch_location;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDispatchLocation);
            _tmpDispatch_location = __jsonTypeConverters.toDispatchLocation(_tmp);
            final long _tmpDispatch_time_out_threshold_ms;
            _tmpDispatch_time_out_threshold_ms = _cursor.getLong(_cursorIndexOfDispatchTimeOutThresholdMs);
            final String _tmpDispatcher_user_id;
            _tmpDispatcher_user_id = _cursor.getString(_cursorIndexOfDispatcherUserId);
            final long _tmpExpiration_time_stamp_ms;
            _tmpExpiration_time_stamp_ms = _cursor.getLong(_cursorIndexOfExpirationTimeStampMs);
            final boolean _tmpTarget_accepted_dispatch;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfTargetAcceptedDispatch);
            _tmpTarget_accepted_dispatch = _tmp_1 != 0;
            final String _tmpTarget_user_id;
            _tmpTarget_user_id = _cursor.getString(_cursorIndexOfTargetUserId);
            final Integer _tmpDistance_meters;
            // isNull is required for the same reason as in getItemById: getInt would return 0 for
            // NULL.
            if (_cursor.isNull(_cursorIndexOfDistanceMeters)) {
              _tmpDistance_meters = null;
            } else {
              _tmpDistance_meters = _cursor.getInt(_cursorIndexOfDistanceMeters);
            }
            final String _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            }
            final String _tmpEncoded_polyline;
            if (_cursor.isNull(_cursorIndexOfEncodedPolyline)) {
              _tmpEncoded_polyline = null;
            } else {
              _tmpEncoded_polyline = _cursor.getString(_cursorIndexOfEncodedPolyline);
            }
            final DispatchStatus _tmpDispatch_status;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfDispatchStatus);
            _tmpDispatch_status = __jsonTypeConverters.toDispatchStatus(_tmp_2);
            final DispatchLocation _tmpDispatch_destination;
            final String _tmp_3;
            // A NULL destination stays null and skips the converter.
            if (_cursor.isNull(_cursorIndexOfDispatchDestination)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfDispatchDestination);
            }
            _tmpDispatch_destination = _tmp_3 == null ? null : __jsonTypeConverters.toDispatchLocation(_tmp_3);
            final String _tmpDestination_dispatch_duration;
            if (_cursor.isNull(_cursorIndexOfDestinationDispatchDuration)) {
              _tmpDestination_dispatch_duration = null;
            } else {
              _tmpDestination_dispatch_duration = _cursor.getString(_cursorIndexOfDestinationDispatchDuration);
            }
            final Integer _tmpDestination_distance_meters;
            if (_cursor.isNull(_cursorIndexOfDestinationDistanceMeters)) {
              _tmpDestination_distance_meters = null;
            } else {
              _tmpDestination_distance_meters = _cursor.getInt(_cursorIndexOfDestinationDistanceMeters);
            }
            final boolean _tmpHas_target_viewed;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasTargetViewed);
            _tmpHas_target_viewed = _tmp_4 != 0;
            final boolean _tmp_is_dirty;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsDirty);
            _tmp_is_dirty = _tmp_5 != 0;
            // Each row is mapped exactly as in getItemById, including the null 17th argument.
            _item = new Dispatch(_tmpId,_tmpDispatch_location,_tmpDispatch_time_out_threshold_ms,_tmpDispatcher_user_id,_tmpExpiration_time_stamp_ms,_tmpTarget_accepted_dispatch,_tmpTarget_user_id,_tmpDistance_meters,_tmpDuration,_tmpEncoded_polyline,_tmpDispatch_status,_tmpDispatch_destination,_tmpDestination_dispatch_duration,_tmpDestination_distance_meters,_tmpHas_target_viewed,_tmp_is_dirty,null);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even when a converter throws partway through the rows. Rows
          // already added are discarded with the exception.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a Flow of every row whose dirty flag is set. It emits again on each table change, so
  // its list grows or shrinks as rows are written with is_dirty true or false.
  @Override
  public Flow<List<Dispatch>> getAllDirtyItems() {
    // Matches only the integer 1, which is what the adapters bind for is_dirty true. The query
    // binds no arguments.
    final String _sql = "SELECT * FROM Dispatch WHERE is_dirty = 1";
    // Zero arguments are declared because the query text holds no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"Dispatch"}, new Callable<List<Dispatch>>() {
      @Override
      public List<Dispatch> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDispatchLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_location");
          final int _cursorIndexOfDispatchTimeOutThresholdMs = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_time_out_threshold_ms");
          final int _cursorIndexOfDispatcherUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatcher_user_id");
          final int _cursorIndexOfExpirationTimeStampMs = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_time_stamp_ms");
          final int _cursorIndexOfTargetAcceptedDispatch = CursorUtil.getColumnIndexOrThrow(_cursor, "target_accepted_dispatch");
          final int _cursorIndexOfTargetUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_user_id");
          final int _cursorIndexOfDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "distance_meters");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfEncodedPolyline = CursorUtil.getColumnIndexOrThrow(_cursor, "encoded_polyline");
          final int _cursorIndexOfDispatchStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_status");
          final int _cursorIndexOfDispatchDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "dispatch_destination");
          final int _cursorIndexOfDestinationDispatchDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_dispatch_duration");
          final int _cursorIndexOfDestinationDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_distance_meters");
          final int _cursorIndexOfHasTargetViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "has_target_viewed");
          final int _cursorIndexOfIsDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "is_dirty");
          // Presized to the row count; the list is empty when no row is dirty.
          final List<Dispatch> _result = new ArrayList<Dispatch>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Dispatch _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final DispatchLocation _tmpDispatch_location;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDispatchLocation);
            _tmpDispatch_location = __jsonTypeConverters.toDispatchLocation(_tmp);
            final long _tmpDispatch_time_out_threshold_ms;
            _tmpDispatch_time_out_threshold_ms = _cursor.getLong(_cursorIndexOfDispatchTimeOutThresholdMs);
            final String _tmpDispatcher_user_id;
            _tmpDispatcher_user_id = _cursor.getString(_cursorIndexOfDispatcherUserId);
            final long _tmpExpiration_time_stamp_ms;
            _tmpExpiration_time_stamp_ms = _cursor.getLong(_cursorIndexOfExpirationTimeStampMs);
            final boolean _tmpTarget_accepted_dispatch;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfTargetAcceptedDispatch);
            _tmpTarget_accepted_dispatch = _tmp_1 != 0;
            final String _tmpTarget_user_id;
            _tmpTarget_user_id = _cursor.getString(_cursorIndexOfTargetUserId);
            final Integer _tmpDistance_meters;
            if (_cursor.isNull(_cursorIndexOfDistanceMeters)) {
              _tmpDistance_meters = null;
            } else {
              _tmpDistance_meters = _cursor.getInt(_cursorIndexOfDistanceMeters);
            }
            final String _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            }
            final String _tmpEncoded_polyline;
            if (_cursor.isNull(_cursorIndexOfEncodedPolyline)) {
              _tmpEncoded_polyline = null;
            } else {
              _tmpEncoded_polyline = _cursor.getString(_cursorIndexOfEncodedPolyline);
            }
            final DispatchStatus _tmpDispatch_status;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfDispatchStatus);
            _tmpDispatch_status = __jsonTypeConverters.toDispatchStatus(_tmp_2);
            final DispatchLocation _tmpDispatch_destination;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfDispatchDestination)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfDispatchDestination);
            }
            _tmpDispatch_destination = _tmp_3 == null ? null : __jsonTypeConverters.toDispatchLocation(_tmp_3);
            final String _tmpDestination_dispatch_duration;
            if (_cursor.isNull(_cursorIndexOfDestinationDispatchDuration)) {
              _tmpDestination_dispatch_duration = null;
            } else {
              _tmpDestination_dispatch_duration = _cursor.getString(_cursorIndexOfDestinationDispatchDuration);
            }
            final Integer _tmpDestination_distance_meters;
            if (_cursor.isNull(_cursorIndexOfDestinationDistanceMeters)) {
              _tmpDestination_distance_meters = null;
            } else {
              _tmpDestination_distance_meters = _cursor.getInt(_cursorIndexOfDestinationDistanceMeters);
            }
            final boolean _tmpHas_target_viewed;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfHasTargetViewed);
            _tmpHas_target_viewed = _tmp_4 != 0;
            final boolean _tmp_is_dirty;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsDirty);
            _tmp_is_dirty = _tmp_5 != 0;
            // Each row is mapped exactly as in the other two queries.
            _item = new Dispatch(_tmpId,_tmpDispatch_location,_tmpDispatch_time_out_threshold_ms,_tmpDispatcher_user_id,_tmpExpiration_time_stamp_ms,_tmpTarget_accepted_dispatch,_tmpTarget_user_id,_tmpDistance_meters,_tmpDuration,_tmpEncoded_polyline,_tmpDispatch_status,_tmpDispatch_destination,_tmpDestination_dispatch_duration,_tmpDestination_distance_meters,_tmpHas_target_viewed,_tmp_is_dirty,null);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed on every run; the statement is released later in finalize.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list, so no converter instances are declared here for the database to supply.
  // This class creates its own JsonTypeConverters in the field above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
