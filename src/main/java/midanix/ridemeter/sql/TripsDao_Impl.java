/*
 * Stores and loads Trip objects in the SQLite table trip_table through Room, turning each Trip
 * into one fifteen-column row and back. Writes go through three prepared pieces built once in the
 * constructor: an INSERT OR REPLACE adapter, a delete-by-_id adapter, and a shared statement that
 * deletes every row whose dirty flag is 0. Each write runs in its own transaction. Fare, fee list,
 * checkout-session list and receipt info are kept as JSON text, and one JsonTypeConverters
 * instance serves both the writing and the reading side. Reads come as blocking calls and as Flows
 * that Room runs again whenever trip_table changes; every read rebuilds Trip objects with the same
 * column-by-column mapping.
 */
package midanix.ridemeter.sql;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

import midanix.ridemeter.models.Fare;
import midanix.ridemeter.models.Fee;
import midanix.ridemeter.models.ReceiptInfo;
import midanix.ridemeter.models.StripeCheckoutSession;
import midanix.ridemeter.models.Trip;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TripsDao_Impl implements TripsDao {
  // Database that every adapter, shared statement and query here is bound to; all transactions
  // begin and end on it.
  private final RoomDatabase __db;

  // Built once and reused for every insert; its bind step fills the fifteen placeholders from a
  // Trip in the column order of its SQL.
  private final EntityInsertionAdapter<Trip> __insertionAdapterOfTrip;

  // Single converter shared by insert binding and every read mapping, so the JSON written for a
  // fare, fee list, session list or receipt is turned back by the same instance.
  private final JsonTypeConverters __jsonTypeConverters = new JsonTypeConverters();

  // Removes one row per Trip, matched only on the Trip's client id in _id; no other field of the
  // Trip is looked at.
  private final EntityDeletionOrUpdateAdapter<Trip> __deletionAdapterOfTrip;

  // Reusable DELETE statement that is acquired and released around each deleteUploadedTrips call
  // rather than compiled each time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteUploadedTrips;

  // All three write helpers are tied to the given database here, so this DAO can only be used with
  // that database instance.
  public TripsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter whose createQuery supplies the SQL and whose bind maps one Trip onto it;
    // Room calls bind once per inserted Trip.
    this.__insertionAdapterOfTrip = new EntityInsertionAdapter<Trip>(__db) {
      @Override
      protected String createQuery() {
        // Placeholder n takes column n of the list, so _id is placeholder 15. OR REPLACE means a
        // Trip whose row conflicts with an existing one on a unique key, such as its _id, replaces
        // that row instead of failing the insert.
        return "INSERT OR REPLACE INTO `trip_table` (`meters`,`end_date`,`start_date`,`fare_info`,`fees`,`encoded_polyline_locations`,`server_id`,`dirty`,`stripe_checkout_url`,`was_guidance_used`,`is_paid`,`stripe_account_checkout_sessions`,`is_from_trip_estimate`,`receipt_info`,`_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Trip value) {
        // Meters are written as a double but read back with getFloat, so anything beyond float
        // precision is lost on the way back.
        stmt.bindDouble(1, value.getMeters());
        stmt.bindLong(2, value.getEndDate());
        stmt.bindLong(3, value.getStartDate());
        // A null fare stores SQL NULL and never reaches the converter; otherwise the fare is
        // stored as JSON text. Fees, the session list and receipt info below follow the same
        // pattern.
        final String _tmp = value.getFareInfo() == null ? null : __jsonTypeConverters.fromFare(value.getFareInfo());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1 = value.getFees() == null ? null : __jsonTypeConverters.fromFeeList(value.getFees());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        // Plain text columns have no conversion and only need a null check, because bindString
        // takes no null.
        if (value.getEncoded_polyline_locations() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getEncoded_polyline_locations());
        }
        // The server id is a nullable Long, so a trip without one stores NULL rather than 0, and
        // reads turn NULL back into null.
        if (value.getServer_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getServer_id());
        }
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false;
        // deleteUploadedTrips depends on dirty being exactly 0 for false.
        final int _tmp_2 = value.getDirty() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        if (value.getStripe_checkout_url() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getStripe_checkout_url());
        }
        final int _tmp_3 = value.getWas_guidance_used() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        // The paid flag and the trip-estimate flag below are stored as 1 or 0 in the same way as
        // dirty.
        final int _tmp_4 = value.is_paid() ? 1 : 0;
        stmt.bindLong(11, _tmp_4);
        // Kept as JSON text in one column, so the whole session list is replaced on each insert;
        // there is no per-session row.
        final String _tmp_5 = value.getStripe_account_checkout_sessions() == null ? null : __jsonTypeConverters.fromStripeCheckoutSessionList(value.getStripe_account_checkout_sessions());
        if (_tmp_5 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_5);
        }
        final int _tmp_6 = value.is_from_trip_estimate() ? 1 : 0;
        stmt.bindLong(13, _tmp_6);
        final String _tmp_7 = value.getReceipt_info() == null ? null : __jsonTypeConverters.fromReceiptInfo(value.getReceipt_info());
        if (_tmp_7 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_7);
        }
        // The client id is bound with no null branch, unlike the nullable fields above, so a Trip
        // must carry a non-null id to be written.
        stmt.bindString(15, value.getClient_id());
      }
    };
    // The same kind of adapter could update rows; here it only deletes, one statement run per Trip
    // passed in.
    this.__deletionAdapterOfTrip = new EntityDeletionOrUpdateAdapter<Trip>(__db) {
      @Override
      protected String createQuery() {
        // Only the _id key decides which row goes; a Trip whose other fields differ from the
        // stored row is still deleted.
        return "DELETE FROM `trip_table` WHERE `_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Trip value) {
        // The one placeholder gets the client id; a Trip with no stored row simply deletes
        // nothing.
        stmt.bindString(1, value.getClient_id());
      }
    };
    // SharedSQLiteStatement hands out one compiled statement and recreates it only if it is still
    // in use when acquired again.
    this.__preparedStmtOfDeleteUploadedTrips = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows whose dirty flag is 1 are kept; only rows written with dirty false, stored as 0,
        // are removed.
        final String _query = "DELETE FROM trip_table WHERE dirty = 0";
        return _query;
      }
    };
  }

  // Inserts or replaces one trip. Running the insert between begin and end transaction makes the
  // write atomic and lets Room notify Flow observers of trip_table once it commits.
  @Override
  public void insertTrip(final Trip trip) {
    // Throws if called inside a suspending (coroutine) transaction, where this blocking call could
    // deadlock on the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTrip.insert(trip);
      // Marks the transaction to commit; if insert throws, this line is skipped and endTransaction
      // rolls back.
      __db.setTransactionSuccessful();
    } finally {
      // Ends the transaction in every case, committing only when setTransactionSuccessful was
      // reached.
      __db.endTransaction();
    }
  }

  // Inserts or replaces a whole list in one transaction, so either all rows are written or, on an
  // exception, none are. An empty list commits an empty transaction.
  @Override
  public void insertTrips(final List<Trip> trips) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds and runs the prepared statement once per list element, in list order; if
      // two trips share an id, the later one replaces the earlier.
      __insertionAdapterOfTrip.insert(trips);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes each trip of the set by its client id, all inside one transaction, so a failure
  // partway rolls back deletions already made.
  @Override
  public void deleteTrips(final Set<Trip> trips) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per Trip in the set; trips without a stored row change
      // nothing.
      __deletionAdapterOfTrip.handleMultiple(trips);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Clears every row whose dirty flag is 0 in one transaction, leaving dirty trips in place.
  @Override
  public void deleteUploadedTrips() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction and handed back in the outer finally,
    // so it is returned even when the delete or the transaction fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUploadedTrips.acquire();
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of deleted rows, but the count is dropped here.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Releasing lets the next acquire reuse the same compiled statement.
      __preparedStmtOfDeleteUploadedTrips.release(_stmt);
    }
  }

  // Returns a Flow that emits the full trip list, newest start first, on first collection and
  // again after each change Room sees in trip_table.
  @Override
  public Flow<List<Trip>> getTripsFlow() {
    // Descending start_date order puts, for example, a trip with start_date 200 ahead of one with
    // 100; rows with equal start dates come in no set order.
    final String _sql = "Select * from trip_table ORDER BY start_date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array names what Room watches for invalidation; false means the query is not
    // wrapped in a transaction. The same bound statement is reused for every re-run.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"trip_table"}, new Callable<List<Trip>>() {
      @Override
      public List<Trip> call() throws Exception {
        // Each emission opens a fresh cursor over the current rows.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per query, so the mapping does not depend on
          // column order; a missing column throws instead of reading the wrong field.
          final int _cursorIndexOfMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "meters");
          final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
          final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
          final int _cursorIndexOfFareInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "fare_info");
          final int _cursorIndexOfFees = CursorUtil.getColumnIndexOrThrow(_cursor, "fees");
          final int _cursorIndexOfEncodedPolylineLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "encoded_polyline_locations");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final int _cursorIndexOfStripeCheckoutUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "stripe_checkout_url");
          final int _cursorIndexOfWasGuidanceUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "was_guidance_used");
          final int _cursorIndexOfIsPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "is_paid");
          final int _cursorIndexOfStripeAccountCheckoutSessions = CursorUtil.getColumnIndexOrThrow(_cursor, "stripe_account_checkout_sessions");
          final int _cursorIndexOfIsFromTripEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "is_from_trip_estimate");
          final int _cursorIndexOfReceiptInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_info");
          final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          // The cursor's row count sizes the list, so no resizing occurs; zero rows yields an
          // empty list, not null.
          final List<Trip> _result = new ArrayList<Trip>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Trip _item;
            final float _tmpMeters;
            // Each field is read from the current row and collected into locals, then passed to
            // the Trip constructor in the same order as the insert column list.
            _tmpMeters = _cursor.getFloat(_cursorIndexOfMeters);
            final long _tmpEndDate;
            _tmpEndDate = _cursor.getLong(_cursorIndexOfEndDate);
            final long _tmpStartDate;
            _tmpStartDate = _cursor.getLong(_cursorIndexOfStartDate);
            final Fare _tmpFareInfo;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfFareInfo)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfFareInfo);
            }
            // A NULL fare column becomes a null fare without calling the converter.
            _tmpFareInfo = _tmp == null ? null : __jsonTypeConverters.toFare(_tmp);
            final List<Fee> _tmpFees;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfFees)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfFees);
            }
            // Unlike the other JSON columns, a NULL fees column passes null straight to the
            // converter, so whatever toFeeList gives for null becomes the trip's fees.
            _tmpFees = __jsonTypeConverters.toFeeList(_tmp_1);
            final String _tmpEncoded_polyline_locations;
            if (_cursor.isNull(_cursorIndexOfEncodedPolylineLocations)) {
              _tmpEncoded_polyline_locations = null;
            } else {
              _tmpEncoded_polyline_locations = _cursor.getString(_cursorIndexOfEncodedPolylineLocations);
            }
            final Long _tmpServer_id;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServer_id = null;
            } else {
              _tmpServer_id = _cursor.getLong(_cursorIndexOfServerId);
            }
            final boolean _tmpDirty;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDirty);
            // Any non-zero stored value reads as true, so 1 and, say, 2 both give true, and only 0
            // gives false.
            _tmpDirty = _tmp_2 != 0;
            final String _tmpStripe_checkout_url;
            if (_cursor.isNull(_cursorIndexOfStripeCheckoutUrl)) {
              _tmpStripe_checkout_url = null;
            } else {
              _tmpStripe_checkout_url = _cursor.getString(_cursorIndexOfStripeCheckoutUrl);
            }
            final boolean _tmpWas_guidance_used;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfWasGuidanceUsed);
            _tmpWas_guidance_used = _tmp_3 != 0;
            final boolean _tmp_is_paid;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsPaid);
            _tmp_is_paid = _tmp_4 != 0;
            final StripeCheckoutSession _tmpStripe_account_checkout_sessions;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfStripeAccountCheckoutSessions)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfStripeAccountCheckoutSessions);
            }
            // A NULL session column gives null here; a non-null one is parsed by the list
            // converter.
            _tmpStripe_account_checkout_sessions = _tmp_5 == null ? null : __jsonTypeConverters.toStripeCheckoutSessionList(_tmp_5);
            final boolean _tmp_is_from_trip_estimate;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsFromTripEstimate);
            _tmp_is_from_trip_estimate = _tmp_6 != 0;
            final ReceiptInfo _tmpReceipt_info;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfReceiptInfo)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfReceiptInfo);
            }
            _tmpReceipt_info = _tmp_7 == null ? null : __jsonTypeConverters.toReceiptInfo(_tmp_7);
            final String _tmpClient_id;
            // The client id comes from the _id column; it is read without a null check.
            _tmpClient_id = _cursor.getString(_cursorIndexOfClientId);
            // Arguments follow the column order of the insert, with client id last.
            _item = new Trip(_tmpMeters,_tmpEndDate,_tmpStartDate,_tmpFareInfo,_tmpFees,_tmpEncoded_polyline_locations,_tmpServer_id,_tmpDirty,_tmpStripe_checkout_url,_tmpWas_guidance_used,_tmp_is_paid,_tmpStripe_account_checkout_sessions,_tmp_is_from_trip_estimate,_tmpReceipt_info,_tmpClient_id);
            _result.add(_item);
          }
          // Each emission is a new list built from the cursor, so collectors do not share one list
          // between emissions.
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a converter throws during mapping.
          _cursor.close();
        }
      }

      // The bound statement lives as long as this Callable, because the Flow may re-run it; it
      // goes back to Room's pool only when the Callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a Flow for one trip by client id; it emits null while no such row exists and emits
  // again on any change to trip_table, not only to this row.
  @Override
  public Flow<Trip> getTripFlow(final String id) {
    final String _sql = "SELECT * FROM trip_table WHERE _id=? ";
    // The id is bound once here; later re-runs of the Flow reuse the same bound statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // Re-runs of this query are triggered by any write to trip_table, so it may emit an unchanged
    // trip again.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"trip_table"}, new Callable<Trip>() {
      @Override
      public Trip call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "meters");
          final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
          final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
          final int _cursorIndexOfFareInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "fare_info");
          final int _cursorIndexOfFees = CursorUtil.getColumnIndexOrThrow(_cursor, "fees");
          final int _cursorIndexOfEncodedPolylineLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "encoded_polyline_locations");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final int _cursorIndexOfStripeCheckoutUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "stripe_checkout_url");
          final int _cursorIndexOfWasGuidanceUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "was_guidance_used");
          final int _cursorIndexOfIsPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "is_paid");
          final int _cursorIndexOfStripeAccountCheckoutSessions = CursorUtil.getColumnIndexOrThrow(_cursor, "stripe_account_checkout_sessions");
          final int _cursorIndexOfIsFromTripEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "is_from_trip_estimate");
          final int _cursorIndexOfReceiptInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_info");
          final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final Trip _result;
          // Only the first row is mapped; if no row has this _id, the result is null rather than
          // an exception.
          if(_cursor.moveToFirst()) {
            final float _tmpMeters;
            _tmpMeters = _cursor.getFloat(_cursorIndexOfMeters);
            final long _tmpEndDate;
            _tmpEndDate = _cursor.getLong(_cursorIndexOfEndDate);
            final long _tmpStartDate;
            _tmpStartDate = _cursor.getLong(_cursorIndexOfStartDate);
            final Fare _tmpFareInfo;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfFareInfo)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfFareInfo);
            }
            _tmpFareInfo = _tmp == null ? null : __jsonTypeConverters.toFare(_tmp);
            final List<Fee> _tmpFees;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfFees)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfFees);
            }
            _tmpFees = __jsonTypeConverters.toFeeList(_tmp_1);
            final String _tmpEncoded_polyline_locations;
            if (_cursor.isNull(_cursorIndexOfEncodedPolylineLocations)) {
              _tmpEncoded_polyline_locations = null;
            } else {
              _tmpEncoded_polyline_locations = _cursor.getString(_cursorIndexOfEncodedPolylineLocations);
            }
            final Long _tmpServer_id;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServer_id = null;
            } else {
              _tmpServer_id = _cursor.getLong(_cursorIndexOfServerId);
            }
            final boolean _tmpDirty;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_2 != 0;
            final String _tmpStripe_checkout_url;
            if (_cursor.isNull(_cursorIndexOfStripeCheckoutUrl)) {
              _tmpStripe_checkout_url = null;
            } else {
              _tmpStripe_checkout_url = _cursor.getString(_cursorIndexOfStripeCheckoutUrl);
            }
            final boolean _tmpWas_guidance_used;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfWasGuidanceUsed);
            _tmpWas_guidance_used = _tmp_3 != 0;
            final boolean _tmp_is_paid;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsPaid);
            _tmp_is_paid = _tmp_4 != 0;
            final StripeCheckoutSession _tmpStripe_account_checkout_sessions;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfStripeAccountCheckoutSessions)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfStripeAccountCheckoutSessions);
            }
            _tmpStripe_account_checkout_sessions = _tmp_5 == null ? null : __jsonTypeConverters.toStripeCheckoutSessionList(_tmp_5);
            final boolean _tmp_is_from_trip_estimate;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsFromTripEstimate);
            _tmp_is_from_trip_estimate = _tmp_6 != 0;
            final ReceiptInfo _tmpReceipt_info;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfReceiptInfo)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfReceiptInfo);
            }
            _tmpReceipt_info = _tmp_7 == null ? null : __jsonTypeConverters.toReceiptInfo(_tmp_7);
            final String _tmpClient_id;
            _tmpClient_id = _cursor.getString(_cursorIndexOfClientId);
            _result = new Trip(_tmpMeters,_tmpEndDate,_tmpStartDate,_tmpFareInfo,_tmpFees,_tmpEncoded_polyline_locations,_tmpServer_id,_tmpDirty,_tmpStripe_checkout_url,_tmpWas_guidance_used,_tmp_is_paid,_tmpStripe_account_checkout_sessions,_tmp_is_from_trip_estimate,_tmpReceipt_info,_tmpClient_id);
          } else {
            // No matching row: the Flow emits null, so collectors must handle a null trip.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // As in the list Flow, the statement with its bound id is released only when this Callable
      // is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking lookup of one trip by client id; returns null when absent and must run off the main
  // thread, since Room by default rejects main-thread queries.
  @Override
  public Trip getTrip(final String id) {
    final String _sql = "SELECT * FROM trip_table WHERE _id=? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The id is bound before this check, but no database work happens until the query below.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "meters");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
      final int _cursorIndexOfFareInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "fare_info");
      final int _cursorIndexOfFees = CursorUtil.getColumnIndexOrThrow(_cursor, "fees");
      final int _cursorIndexOfEncodedPolylineLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "encoded_polyline_locations");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
      final int _cursorIndexOfStripeCheckoutUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "stripe_checkout_url");
      final int _cursorIndexOfWasGuidanceUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "was_guidance_used");
      final int _cursorIndexOfIsPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "is_paid");
      final int _cursorIndexOfStripeAccountCheckoutSessions = CursorUtil.getColumnIndexOrThrow(_cursor, "stripe_account_checkout_sessions");
      final int _cursorIndexOfIsFromTripEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "is_from_trip_estimate");
      final int _cursorIndexOfReceiptInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_info");
      final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final Trip _result;
      // moveToFirst is false for an empty result, which leads to the null return below.
      if(_cursor.moveToFirst()) {
        final float _tmpMeters;
        _tmpMeters = _cursor.getFloat(_cursorIndexOfMeters);
        final long _tmpEndDate;
        _tmpEndDate = _cursor.getLong(_cursorIndexOfEndDate);
        final long _tmpStartDate;
        _tmpStartDate = _cursor.getLong(_cursorIndexOfStartDate);
        final Fare _tmpFareInfo;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfFareInfo)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfFareInfo);
        }
        _tmpFareInfo = _tmp == null ? null : __jsonTypeConverters.toFare(_tmp);
        final List<Fee> _tmpFees;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFees)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfFees);
        }
        _tmpFees = __jsonTypeConverters.toFeeList(_tmp_1);
        final String _tmpEncoded_polyline_locations;
        if (_cursor.isNull(_cursorIndexOfEncodedPolylineLocations)) {
          _tmpEncoded_polyline_locations = null;
        } else {
          _tmpEncoded_polyline_locations = _cursor.getString(_cursorIndexOfEncodedPolylineLocations);
        }
        final Long _tmpServer_id;
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _tmpServer_id = null;
        } else {
          _tmpServer_id = _cursor.getLong(_cursorIndexOfServerId);
        }
        final boolean _tmpDirty;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDirty);
        _tmpDirty = _tmp_2 != 0;
        final String _tmpStripe_checkout_url;
        if (_cursor.isNull(_cursorIndexOfStripeCheckoutUrl)) {
          _tmpStripe_checkout_url = null;
        } else {
          _tmpStripe_checkout_url = _cursor.getString(_cursorIndexOfStripeCheckoutUrl);
        }
        final boolean _tmpWas_guidance_used;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfWasGuidanceUsed);
        _tmpWas_guidance_used = _tmp_3 != 0;
        final boolean _tmp_is_paid;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsPaid);
        _tmp_is_paid = _tmp_4 != 0;
        final StripeCheckoutSession _tmpStripe_account_checkout_sessions;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfStripeAccountCheckoutSessions)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfStripeAccountCheckoutSessions);
        }
        _tmpStripe_account_checkout_sessions = _tmp_5 == null ? null : __jsonTypeConverters.toStripeCheckoutSessionList(_tmp_5);
        final boolean _tmp_is_from_trip_estimate;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsFromTripEstimate);
        _tmp_is_from_trip_estimate = _tmp_6 != 0;
        final ReceiptInfo _tmpReceipt_info;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfReceiptInfo)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfReceiptInfo);
        }
        _tmpReceipt_info = _tmp_7 == null ? null : __jsonTypeConverters.toReceiptInfo(_tmp_7);
        final String _tmpClient_id;
        _tmpClient_id = _cursor.getString(_cursorIndexOfClientId);
        _result = new Trip(_tmpMeters,_tmpEndDate,_tmpStartDate,_tmpFareInfo,_tmpFees,_tmpEncoded_polyline_locations,_tmpServer_id,_tmpDirty,_tmpStripe_checkout_url,_tmpWas_guidance_used,_tmp_is_paid,_tmpStripe_account_checkout_sessions,_tmp_is_from_trip_estimate,_tmpReceipt_info,_tmpClient_id);
      } else {
        // Callers get null for an unknown id, not an exception.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike the Flow versions, the statement is released right after use, since this query runs
      // only once.
      _statement.release();
    }
  }

  // Blocking read of all trips, newest start first; gives one snapshot and does not follow later
  // changes.
  @Override
  public List<Trip> getTrips() {
    final String _sql = "Select * from trip_table ORDER BY start_date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same guard as the writes: a blocking call must not run inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "meters");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
      final int _cursorIndexOfFareInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "fare_info");
      final int _cursorIndexOfFees = CursorUtil.getColumnIndexOrThrow(_cursor, "fees");
      final int _cursorIndexOfEncodedPolylineLocations = CursorUtil.getColumnIndexOrThrow(_cursor, "encoded_polyline_locations");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "server_id");
      final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
      final int _cursorIndexOfStripeCheckoutUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "stripe_checkout_url");
      final int _cursorIndexOfWasGuidanceUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "was_guidance_used");
      final int _cursorIndexOfIsPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "is_paid");
      final int _cursorIndexOfStripeAccountCheckoutSessions = CursorUtil.getColumnIndexOrThrow(_cursor, "stripe_account_checkout_sessions");
      final int _cursorIndexOfIsFromTripEstimate = CursorUtil.getColumnIndexOrThrow(_cursor, "is_from_trip_estimate");
      final int _cursorIndexOfReceiptInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_info");
      final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      // Capacity comes from the row count, so an empty table gives an empty list.
      final List<Trip> _result = new ArrayList<Trip>(_cursor.getCount());
      // moveToNext starts before the first row, so the first call lands on row one and the loop
      // ends after the last row.
      while(_cursor.moveToNext()) {
        final Trip _item;
        final float _tmpMeters;
        _tmpMeters = _cursor.getFloat(_cursorIndexOfMeters);
        final long _tmpEndDate;
        _tmpEndDate = _cursor.getLong(_cursorIndexOfEndDate);
        final long _tmpStartDate;
        _tmpStartDate = _cursor.getLong(_cursorIndexOfStartDate);
        final Fare _tmpFareInfo;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfFareInfo)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfFareInfo);
        }
        _tmpFareInfo = _tmp == null ? null : __jsonTypeConverters.toFare(_tmp);
        final List<Fee> _tmpFees;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFees)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfFees);
        }
        // As in the other reads, a NULL fees column still goes through the converter.
        _tmpFees = __jsonTypeConverters.toFeeList(_tmp_1);
        final String _tmpEncoded_polyline_locations;
        if (_cursor.isNull(_cursorIndexOfEncodedPolylineLocations)) {
          _tmpEncoded_polyline_locations = null;
        } else {
          _tmpEncoded_polyline_locations = _cursor.getString(_cursorIndexOfEncodedPolylineLocations);
        }
        final Long _tmpServer_id;
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _tmpServer_id = null;
        } else {
          _tmpServer_id = _cursor.getLong(_cursorIndexOfServerId);
        }
        final boolean _tmpDirty;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDirty);
        _tmpDirty = _tmp_2 != 0;
        final String _tmpStripe_checkout_url;
        if (_cursor.isNull(_cursorIndexOfStripeCheckoutUrl)) {
          _tmpStripe_checkout_url = null;
        } else {
          _tmpStripe_checkout_url = _cursor.getString(_cursorIndexOfStripeCheckoutUrl);
        }
        final boolean _tmpWas_guidance_used;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfWasGuidanceUsed);
        _tmpWas_guidance_used = _tmp_3 != 0;
        final boolean _tmp_is_paid;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsPaid);
        _tmp_is_paid = _tmp_4 != 0;
        final StripeCheckoutSession _tmpStripe_account_checkout_sessions;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfStripeAccountCheckoutSessions)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfStripeAccountCheckoutSessions);
        }
        _tmpStripe_account_checkout_sessions = _tmp_5 == null ? null : __jsonTypeConverters.toStripeCheckoutSessionList(_tmp_5);
        final boolean _tmp_is_from_trip_estimate;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsFromTripEstimate);
        _tmp_is_from_trip_estimate = _tmp_6 != 0;
        final ReceiptInfo _tmpReceipt_info;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfReceiptInfo)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfReceiptInfo);
        }
        _tmpReceipt_info = _tmp_7 == null ? null : __jsonTypeConverters.toReceiptInfo(_tmp_7);
        final String _tmpClient_id;
        // The client id read here is what deleteTrips and getTrip later match against _id.
        _tmpClient_id = _cursor.getString(_cursorIndexOfClientId);
        _item = new Trip(_tmpMeters,_tmpEndDate,_tmpStartDate,_tmpFareInfo,_tmpFees,_tmpEncoded_polyline_locations,_tmpServer_id,_tmpDirty,_tmpStripe_checkout_url,_tmpWas_guidance_used,_tmp_is_paid,_tmpStripe_account_checkout_sessions,_tmp_is_from_trip_estimate,_tmpReceipt_info,_tmpClient_id);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Cursor and statement are both freed in finally, so an exception while mapping does not
      // leave the statement out of Room's pool.
      _statement.release();
    }
  }

  // Reports no converter classes needing outside setup; the only converter used here is created
  // directly in the field above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
