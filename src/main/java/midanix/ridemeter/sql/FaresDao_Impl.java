/*
 * Stores, removes and reads fare records in the SQLite table custom_fare_table through Room. Each
 * write maps a Fare's sixteen properties to columns in a fixed order, turning booleans into 1 or 0
 * and the fee list into JSON text. Each read maps those columns back in the same order. The
 * one-shot read and the two Flow reads split rows by the isFromFleet flag: 0 for one set, 1 for
 * the other. Writes run in their own transaction on the caller's thread, while the Flows rerun
 * their query whenever Room reports that the table changed.
 */
package midanix.ridemeter.sql;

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
import java.util.Set;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

import midanix.ridemeter.models.Fare;
import midanix.ridemeter.models.FeeLineItem;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FaresDao_Impl implements FaresDao {
  // Database shared by every operation here; it supplies transactions, query execution and the
  // change tracking that drives the Flows.
  private final RoomDatabase __db;

  // Builds the insert-or-replace statement once from createQuery and reuses it for every Fare
  // written through insertFare and insertFares.
  private final EntityInsertionAdapter<Fare> __insertionAdapterOfFare;

  // Holds the delete-by-id statement used by deleteFares; only the id of each Fare is bound.
  private final EntityDeletionOrUpdateAdapter<Fare> __deletionAdapterOfFare;

  // Converts the fee list to JSON text when writing and back when reading; the same instance
  // serves the insert adapter and every read path.
  private final JsonTypeConverters __jsonTypeConverters = new JsonTypeConverters();

  // Only sets up the two adapters; no SQL runs until a DAO method is called.
  public FaresDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFare = new EntityInsertionAdapter<Fare>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE means a Fare whose _id already exists overwrites that row instead of failing.
        // The column list order fixes the bind indexes below, with _id last at index 16.
        return "INSERT OR REPLACE INTO `custom_fare_table` (`base`,`minute_rate`,`safe_ride_fee`,`minimum_fare`,`cancellation_fee`,`metric`,`display_name`,`mile_rate`,`taxRate`,`minimumFareEnabled`,`isFromFleet`,`fleet_id`,`profileId`,`currencyCode`,`fees`,`_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Fare value) {
        // Float properties are widened to double for binding. A float widened to double and later
        // read back with getFloat returns the same value, so stored rates survive a round trip
        // unchanged.
        stmt.bindDouble(1, value.getBase());
        stmt.bindDouble(2, value.getMinuteRate());
        stmt.bindDouble(3, value.getSafeRideFee());
        stmt.bindDouble(4, value.getMinimumFare());
        // The cancellation fee is a nullable Float, so a missing fee becomes SQL NULL rather than
        // 0 and reads back as null.
        if (value.getCancellationFee() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getCancellationFee().floatValue());
        }
        final int _tmp;
        // Booleans are stored as 1 for true and 0 for false. The read paths treat any non-zero
        // value as true.
        _tmp = value.getMetric() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        if (value.getDisplayName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDisplayName());
        }
        stmt.bindDouble(8, value.getMileRate());
        stmt.bindDouble(9, value.getTaxRate());
        final int _tmp_1;
        _tmp_1 = value.getMinimumFareEnabled() ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
        final int _tmp_2;
        // The 1 or 0 written here is the only value the getFares and Flow queries filter on, so it
        // decides which of those lists a saved Fare appears in.
        _tmp_2 = value.isFromFleet() ? 1 : 0;
        stmt.bindLong(11, _tmp_2);
        if (value.getFleet_id() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getFleet_id());
        }
        if (value.getProfileId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getProfileId());
        }
        if (value.getCurrencyCode() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getCurrencyCode());
        }
        final String _tmp_3;
        // A null fee list is stored as NULL and never passed to the converter. A non-null list,
        // including an empty one, goes through fromFeeLineItemList.
        if (value.getFees() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = __jsonTypeConverters.fromFeeLineItemList(value.getFees());
        }
        if (_tmp_3 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_3);
        }
        // The id is bound without a null check, so every Fare written must carry a non-null id.
        stmt.bindString(16, value.getId());
      }
    };
    this.__deletionAdapterOfFare = new EntityDeletionOrUpdateAdapter<Fare>(__db) {
      @Override
      protected String createQuery() {
        // Rows match only on _id, so the other field values of the Fare passed in play no part in
        // what is deleted. An id with no row deletes nothing.
        return "DELETE FROM `custom_fare_table` WHERE `_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Fare value) {
        stmt.bindString(1, value.getId());
      }
    };
  }

  @Override
  public void insertFare(final Fare fare) {
    // Checks that the calling thread is not inside a coroutine-based Room transaction, which this
    // blocking call must not run under.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFare.insert(fare);
      // The transaction commits only if this line is reached. If the insert throws, endTransaction
      // rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertFares(final List<Fare> fares) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All fares in the list are written in one transaction, so a failure on any element leaves
      // none of them stored. An empty list commits without writing.
      __insertionAdapterOfFare.insert(fares);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFares(final Set<Fare> fares) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete statement once per element of the set. Because the argument is a Set,
      // fares that are equal to each other are deleted once.
      __deletionAdapterOfFare.handleMultiple(fares);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Fare> getFares() {
    // Reads only fares with isFromFleet stored as 0; the fleet rows are reached through
    // getFleetFareFlow.
    final String _sql = "Select * from custom_fare_table WHERE isFromFleet = 0";
    // Takes a query object with zero bind arguments from Room's pool. It is returned in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query at once on the caller's thread and blocks until the cursor is ready.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop. A missing column throws here
      // instead of misreading data later.
      final int _cursorIndexOfBase = CursorUtil.getColumnIndexOrThrow(_cursor, "base");
      final int _cursorIndexOfMinuteRate = CursorUtil.getColumnIndexOrThrow(_cursor, "minute_rate");
      final int _cursorIndexOfSafeRideFee = CursorUtil.getColumnIndexOrThrow(_cursor, "safe_ride_fee");
      final int _cursorIndexOfMinimumFare = CursorUtil.getColumnIndexOrThrow(_cursor, "minimum_fare");
      final int _cursorIndexOfCancellationFee = CursorUtil.getColumnIndexOrThrow(_cursor, "cancellation_fee");
      final int _cursorIndexOfMetric = CursorUtil.getColumnIndexOrThrow(_cursor, "metric");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfMileRate = CursorUtil.getColumnIndexOrThrow(_cursor, "mile_rate");
      final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
      final int _cursorIndexOfMinimumFareEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "minimumFareEnabled");
      final int _cursorIndexOfIsFromFleet = CursorUtil.getColumnIndexOrThrow(_cursor, "isFromFleet");
      final int _cursorIndexOfFleetId = CursorUtil.getColumnIndexOrThrow(_cursor, "fleet_id");
      final int _cursorIndexOfProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileId");
      final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyCode");
      final int _cursorIndexOfFees = CursorUtil.getColumnIndexOrThrow(_cursor, "fees");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      // Sized from the row count. An empty table yields an empty list, not null.
      final List<Fare> _result = new ArrayList<Fare>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Fare _item;
        final float _tmpBase;
        _tmpBase = _cursor.getFloat(_cursorIndexOfBase);
        final float _tmpMinuteRate;
        _tmpMinuteRate = _cursor.getFloat(_cursorIndexOfMinuteRate);
        final float _tmpSafeRideFee;
        _tmpSafeRideFee = _cursor.getFloat(_cursorIndexOfSafeRideFee);
        final float _tmpMinimumFare;
        _tmpMinimumFare = _cursor.getFloat(_cursorIndexOfMinimumFare);
        final Float _tmpCancellationFee;
        // The NULL check is needed because reading a NULL as a float would give 0, which would
        // turn "no cancellation fee" into a fee of zero.
        if (_cursor.isNull(_cursorIndexOfCancellationFee)) {
          _tmpCancellationFee = null;
        } else {
          _tmpCancellationFee = _cursor.getFloat(_cursorIndexOfCancellationFee);
        }
        final boolean _tmpMetric;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMetric);
        // Any non-zero integer reads as true, so a stored 1 gives true and a stored 0 gives false.
        _tmpMetric = _tmp != 0;
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        final float _tmpMileRate;
        _tmpMileRate = _cursor.getFloat(_cursorIndexOfMileRate);
        final float _tmpTaxRate;
        _tmpTaxRate = _cursor.getFloat(_cursorIndexOfTaxRate);
        final boolean _tmpMinimumFareEnabled;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfMinimumFareEnabled);
        _tmpMinimumFareEnabled = _tmp_1 != 0;
        final boolean _tmpIsFromFleet;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsFromFleet);
        _tmpIsFromFleet = _tmp_2 != 0;
        final String _tmpFleet_id;
        if (_cursor.isNull(_cursorIndexOfFleetId)) {
          _tmpFleet_id = null;
        } else {
          _tmpFleet_id = _cursor.getString(_cursorIndexOfFleetId);
        }
        final String _tmpProfileId;
        if (_cursor.isNull(_cursorIndexOfProfileId)) {
          _tmpProfileId = null;
        } else {
          _tmpProfileId = _cursor.getString(_cursorIndexOfProfileId);
        }
        final String _tmpCurrencyCode;
        if (_cursor.isNull(_cursorIndexOfCurrencyCode)) {
          _tmpCurrencyCode = null;
        } else {
          _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
        }
        final List<FeeLineItem> _tmpFees;
        final String _tmp_3;
        // A NULL fees column skips the converter and gives a null list, mirroring the write path.
        if (_cursor.isNull(_cursorIndexOfFees)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfFees);
        }
        if (_tmp_3 == null) {
          _tmpFees = null;
        } else {
          _tmpFees = __jsonTypeConverters.toFeeLineItemList(_tmp_3);
        }
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        // Constructor arguments follow the same column order used by the insert statement, ending
        // with the id.
        _item = new Fare(_tmpBase,_tmpMinuteRate,_tmpSafeRideFee,_tmpMinimumFare,_tmpCancellationFee,_tmpMetric,_tmpDisplayName,_tmpMileRate,_tmpTaxRate,_tmpMinimumFareEnabled,_tmpIsFromFleet,_tmpFleet_id,_tmpProfileId,_tmpCurrencyCode,_tmpFees,_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query both happen even if a row fails to map, such as
      // when the fee JSON cannot be converted.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flow<List<Fare>> getFareFlow() {
    // Same filter as getFares, but delivered as a stream of lists.
    final String _sql = "Select * from custom_fare_table WHERE isFromFleet = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Flow watches custom_fare_table and runs the callable again after each change Room
    // records for that table. Each run emits a new full list. Any write to the table triggers a
    // requery, including one that touches only fleet rows.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"custom_fare_table"}, new Callable<List<Fare>>() {
      @Override
      public List<Fare> call() throws Exception {
        // Each run opens a new cursor with the shared statement. The statement stays alive across
        // runs because the callable may execute many times.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBase = CursorUtil.getColumnIndexOrThrow(_cursor, "base");
          final int _cursorIndexOfMinuteRate = CursorUtil.getColumnIndexOrThrow(_cursor, "minute_rate");
          final int _cursorIndexOfSafeRideFee = CursorUtil.getColumnIndexOrThrow(_cursor, "safe_ride_fee");
          final int _cursorIndexOfMinimumFare = CursorUtil.getColumnIndexOrThrow(_cursor, "minimum_fare");
          final int _cursorIndexOfCancellationFee = CursorUtil.getColumnIndexOrThrow(_cursor, "cancellation_fee");
          final int _cursorIndexOfMetric = CursorUtil.getColumnIndexOrThrow(_cursor, "metric");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
          final int _cursorIndexOfMileRate = CursorUtil.getColumnIndexOrThrow(_cursor, "mile_rate");
          final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
          final int _cursorIndexOfMinimumFareEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "minimumFareEnabled");
          final int _cursorIndexOfIsFromFleet = CursorUtil.getColumnIndexOrThrow(_cursor, "isFromFleet");
          final int _cursorIndexOfFleetId = CursorUtil.getColumnIndexOrThrow(_cursor, "fleet_id");
          final int _cursorIndexOfProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileId");
          final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyCode");
          final int _cursorIndexOfFees = CursorUtil.getColumnIndexOrThrow(_cursor, "fees");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final List<Fare> _result = new ArrayList<Fare>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Fare _item;
            final float _tmpBase;
            _tmpBase = _cursor.getFloat(_cursorIndexOfBase);
            final float _tmpMinuteRate;
            _tmpMinuteRate = _cursor.getFloat(_cursorIndexOfMinuteRate);
            final float _tmpSafeRideFee;
            _tmpSafeRideFee = _cursor.getFloat(_cursorIndexOfSafeRideFee);
            final float _tmpMinimumFare;
            _tmpMinimumFare = _cursor.getFloat(_cursorIndexOfMinimumFare);
            final Float _tmpCancellationFee;
            if (_cursor.isNull(_cursorIndexOfCancellationFee)) {
              _tmpCancellationFee = null;
            } else {
              _tmpCancellationFee = _cursor.getFloat(_cursorIndexOfCancellationFee);
            }
            final boolean _tmpMetric;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMetric);
            _tmpMetric = _tmp != 0;
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final float _tmpMileRate;
            _tmpMileRate = _cursor.getFloat(_cursorIndexOfMileRate);
            final float _tmpTaxRate;
            _tmpTaxRate = _cursor.getFloat(_cursorIndexOfTaxRate);
            final boolean _tmpMinimumFareEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfMinimumFareEnabled);
            _tmpMinimumFareEnabled = _tmp_1 != 0;
            final boolean _tmpIsFromFleet;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsFromFleet);
            _tmpIsFromFleet = _tmp_2 != 0;
            final String _tmpFleet_id;
            if (_cursor.isNull(_cursorIndexOfFleetId)) {
              _tmpFleet_id = null;
            } else {
              _tmpFleet_id = _cursor.getString(_cursorIndexOfFleetId);
            }
            final String _tmpProfileId;
            if (_cursor.isNull(_cursorIndexOfProfileId)) {
              _tmpProfileId = null;
            } else {
              _tmpProfileId = _cursor.getString(_cursorIndexOfProfileId);
            }
            final String _tmpCurrencyCode;
            if (_cursor.isNull(_cursorIndexOfCurrencyCode)) {
              _tmpCurrencyCode = null;
            } else {
              _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
            }
            final List<FeeLineItem> _tmpFees;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfFees)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfFees);
            }
            if (_tmp_3 == null) {
              _tmpFees = null;
            } else {
              _tmpFees = __jsonTypeConverters.toFeeLineItemList(_tmp_3);
            }
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item = new Fare(_tmpBase,_tmpMinuteRate,_tmpSafeRideFee,_tmpMinimumFare,_tmpCancellationFee,_tmpMetric,_tmpDisplayName,_tmpMileRate,_tmpTaxRate,_tmpMinimumFareEnabled,_tmpIsFromFleet,_tmpFleet_id,_tmpProfileId,_tmpCurrencyCode,_tmpFees,_tmpId);
            _result.add(_item);
          }
          // The list returned here becomes one emission of the Flow; the next change produces a
          // separate list.
          return _result;
        } finally {
          // The cursor is closed after every run, while the statement is kept for the next run.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is returned only when the callable object is finalized, since it
        // must outlive the many runs of call.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<Fare>> getFleetFareFlow() {
    // Reads only fares with isFromFleet stored as 1, the complement of getFares and getFareFlow
    // for rows written here.
    final String _sql = "Select * from custom_fare_table WHERE isFromFleet = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches the same table as getFareFlow, so both Flows requery on any write to
    // custom_fare_table, whichever kind of fare changed.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"custom_fare_table"}, new Callable<List<Fare>>() {
      @Override
      public List<Fare> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBase = CursorUtil.getColumnIndexOrThrow(_cursor, "base");
          final int _cursorIndexOfMinuteRate = CursorUtil.getColumnIndexOrThrow(_cursor, "minute_rate");
          final int _cursorIndexOfSafeRideFee = CursorUtil.getColumnIndexOrThrow(_cursor, "safe_ride_fee");
          final int _cursorIndexOfMinimumFare = CursorUtil.getColumnIndexOrThrow(_cursor, "minimum_fare");
          final int _cursorIndexOfCancellationFee = CursorUtil.getColumnIndexOrThrow(_cursor, "cancellation_fee");
          final int _cursorIndexOfMetric = CursorUtil.getColumnIndexOrThrow(_cursor, "metric");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
          final int _cursorIndexOfMileRate = CursorUtil.getColumnIndexOrThrow(_cursor, "mile_rate");
          final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
          final int _cursorIndexOfMinimumFareEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "minimumFareEnabled");
          final int _cursorIndexOfIsFromFleet = CursorUtil.getColumnIndexOrThrow(_cursor, "isFromFleet");
          final int _cursorIndexOfFleetId = CursorUtil.getColumnIndexOrThrow(_cursor, "fleet_id");
          final int _cursorIndexOfProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileId");
          final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currencyCode");
          final int _cursorIndexOfFees = CursorUtil.getColumnIndexOrThrow(_cursor, "fees");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final List<Fare> _result = new ArrayList<Fare>(_cursor.getCount());
          // Row mapping matches the other read paths column for column. A change to the Fare
          // columns has to be made in all three places.
          while (_cursor.moveToNext()) {
            final Fare _item;
            final float _tmpBase;
            _tmpBase = _cursor.getFloat(_cursorIndexOfBase);
            final float _tmpMinuteRate;
            _tmpMinuteRate = _cursor.getFloat(_cursorIndexOfMinuteRate);
            final float _tmpSafeRideFee;
            _tmpSafeRideFee = _cursor.getFloat(_cursorIndexOfSafeRideFee);
            final float _tmpMinimumFare;
            _tmpMinimumFare = _cursor.getFloat(_cursorIndexOfMinimumFare);
            final Float _tmpCancellationFee;
            if (_cursor.isNull(_cursorIndexOfCancellationFee)) {
              _tmpCancellationFee = null;
            } else {
              _tmpCancellationFee = _cursor.getFloat(_cursorIndexOfCancellationFee);
            }
            final boolean _tmpMetric;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfMetric);
            _tmpMetric = _tmp != 0;
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final float _tmpMileRate;
            _tmpMileRate = _cursor.getFloat(_cursorIndexOfMileRate);
            final float _tmpTaxRate;
            _tmpTaxRate = _cursor.getFloat(_cursorIndexOfTaxRate);
            final boolean _tmpMinimumFareEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfMinimumFareEnabled);
            _tmpMinimumFareEnabled = _tmp_1 != 0;
            final boolean _tmpIsFromFleet;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsFromFleet);
            _tmpIsFromFleet = _tmp_2 != 0;
            final String _tmpFleet_id;
            if (_cursor.isNull(_cursorIndexOfFleetId)) {
              _tmpFleet_id = null;
            } else {
              _tmpFleet_id = _cursor.getString(_cursorIndexOfFleetId);
            }
            final String _tmpProfileId;
            if (_cursor.isNull(_cursorIndexOfProfileId)) {
              _tmpProfileId = null;
            } else {
              _tmpProfileId = _cursor.getString(_cursorIndexOfProfileId);
            }
            final String _tmpCurrencyCode;
            if (_cursor.isNull(_cursorIndexOfCurrencyCode)) {
              _tmpCurrencyCode = null;
            } else {
              _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
            }
            final List<FeeLineItem> _tmpFees;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfFees)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfFees);
            }
            if (_tmp_3 == null) {
              _tmpFees = null;
            } else {
              // The fee JSON is parsed anew for each row on every emission, so each emitted Fare
              // holds its own list.
              _tmpFees = __jsonTypeConverters.toFeeLineItemList(_tmp_3);
            }
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item = new Fare(_tmpBase,_tmpMinuteRate,_tmpSafeRideFee,_tmpMinimumFare,_tmpCancellationFee,_tmpMetric,_tmpDisplayName,_tmpMileRate,_tmpTaxRate,_tmpMinimumFareEnabled,_tmpIsFromFleet,_tmpFleet_id,_tmpProfileId,_tmpCurrencyCode,_tmpFees,_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes this run's cursor; a later table change opens a new one.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled statement for this Flow once its callable is finalized.
        _statement.release();
      }
    });
  }

  // Reports no converter classes that must be supplied from outside; the JSON converter used here
  // is created directly in a field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
