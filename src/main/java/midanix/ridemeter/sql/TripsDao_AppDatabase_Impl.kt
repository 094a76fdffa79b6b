/*
 * Stores and reads Trip rows in the SQLite table trip_table through Room. On write, each Trip
 * becomes 21 bound columns; on read, each row becomes a Trip again. Writes go through two
 * statement adapters built in init. Reads prepare a SELECT, look up every column index by name
 * once, then step through rows and rebuild each Trip in the same positional order. Nested objects
 * and lists travel as text through one shared JsonTypeConverters instance, and the payment method
 * travels as its enum name through two private mappers. Blocking methods run on a connection from
 * performBlocking, while the two Flow methods re-run their query whenever trip_table changes.
 */
package midanix.ridemeter.sql

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

import midanix.ridemeter.models.Discount
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Fee
import midanix.ridemeter.models.PaymentMethodType
import midanix.ridemeter.models.ReceiptInfo
import midanix.ridemeter.models.StripeCheckoutSession
import midanix.ridemeter.models.Trip
import midanix.ridemeter.models.WaitInterval

/**
 * Implements TripsDao over one RoomDatabase and keeps no per-call state beyond the two adapters
 * and the converter, so each public method works on its own connection, and the statements it
 * prepares itself are closed in finally blocks.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TripsDao_AppDatabase_Impl(
  __db: RoomDatabase,
) : TripsDao {
  /**
   * Database that every method borrows connections from, through performBlocking or createFlow; it
   * is assigned in init from the constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance shared by both adapters and by every read path; it turns Fare,
   * ReceiptInfo and the lists into text columns and back. It is declared before init, so it is
   * already set when init builds the adapters that capture it.
   */
  private val __jsonTypeConverters: JsonTypeConverters = JsonTypeConverters()

  /**
   * Writes one Trip per statement run with INSERT OR REPLACE; the same adapter serves both
   * insertTrip and insertTrips.
   */
  private val __insertAdapterOfTrip: EntityInsertAdapter<Trip>

  /**
   * Deletes rows by the _id column only, so a Trip is matched by its client_id and none of its
   * other fields count.
   */
  private val __deleteAdapterOfTrip: EntityDeleteOrUpdateAdapter<Trip>

  /**
   * __db is set before any method can run; the adapters only hold SQL and binding code and touch
   * the converter when bind is actually called.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfTrip = object : EntityInsertAdapter<Trip>() {
      // OR REPLACE means a write that conflicts with an existing row on a primary-key or unique
      // constraint first removes that row, so inserting a Trip whose key already exists acts as an
      // update. The column order here fixes the 1-based placeholder indexes used in bind below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `trip_table` (`meters`,`end_date`,`start_date`,`fare_info`,`fees`,`discounts`,`trip_wait_intervals`,`encoded_polyline_locations`,`server_id`,`dirty`,`stripe_checkout_url`,`was_guidance_used`,`is_paid`,`payment_method`,`stripe_account_checkout_sessions`,`is_from_trip_estimate`,`receipt_info`,`_id`,`internal_note`,`start_timestamp_tz`,`end_timestamp_tz`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds each placeholder by position: index n must match the n-th column named in
      // createQuery, so adding or reordering a column means changing both places as well as the
      // Trip constructor calls on the read side.
      protected override fun bind(statement: SQLiteStatement, entity: Trip) {
        statement.bindDouble(1, entity.meters.toDouble())
        // end_date and start_date are bound as plain integers; start_date is the sort key of both
        // list queries.
        statement.bindLong(2, entity.endDate)
        statement.bindLong(3, entity.startDate)
        // The converter runs only when fareInfo is non-null; a null field, or a null result from
        // the converter, is written as SQL NULL rather than as text.
        val _tmpFareInfo: String? = entity.fareInfo?.let { __jsonTypeConverters.fromFare(it) }
        if (_tmpFareInfo == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpFareInfo)
        }
        val _tmpFees: String? = entity.fees?.let { __jsonTypeConverters.fromFeeList(it) }
        if (_tmpFees == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpFees)
        }
        val _tmpDiscounts: String? = entity.discounts?.let {
            __jsonTypeConverters.fromDiscountList(it) }
        if (_tmpDiscounts == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDiscounts)
        }
        val _tmpTripWaitIntervals: String? = entity.trip_wait_intervals?.let {
            __jsonTypeConverters.fromWaitList(it) }
        if (_tmpTripWaitIntervals == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpTripWaitIntervals)
        }
        // The encoded polyline string is stored as is; this class never decodes it, and NULL
        // stands for a missing value.
        val _tmpEncoded_polyline_locations: String? = entity.encoded_polyline_locations
        if (_tmpEncoded_polyline_locations == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpEncoded_polyline_locations)
        }
        // server_id stays NULL until one is set; deleteUploadedTrips uses IS NOT NULL on this
        // column to decide which rows to drop.
        val _tmpServer_id: Long? = entity.server_id
        if (_tmpServer_id == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpServer_id)
        }
        // Booleans are stored as 0 or 1 in integer columns; the read side treats any non-zero
        // value as true.
        val _tmp: Int = if (entity.dirty) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmpStripe_checkout_url: String? = entity.stripe_checkout_url
        if (_tmpStripe_checkout_url == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpStripe_checkout_url)
        }
        val _tmp_1: Int = if (entity.was_guidance_used) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.is_paid) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        // The enum is stored by its name through __PaymentMethodType_enumToString, so renaming an
        // enum constant changes both what is written and what the reader accepts.
        val _tmpPayment_method: PaymentMethodType? = entity.payment_method
        if (_tmpPayment_method == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, __PaymentMethodType_enumToString(_tmpPayment_method))
        }
        val _tmpStripe_account_checkout_sessions: String? = entity.stripe_account_checkout_sessions?.let {
            __jsonTypeConverters.fromStripeCheckoutSessionList(it) }
        if (_tmpStripe_account_checkout_sessions == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpStripe_account_checkout_sessions)
        }
        val _tmp_3: Int = if (entity.is_from_trip_estimate) 1 else 0
        statement.bindLong(16, _tmp_3.toLong())
        // ReceiptInfo is turned into text only when present, like the fare in column 4.
        val _tmpReceipt_info: String? = entity.receipt_info?.let { __jsonTypeConverters.fromReceiptInfo(it) }
        if (_tmpReceipt_info == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpReceipt_info)
        }
        // client_id fills the _id column, the same column that the delete adapter and the id
        // lookups filter on; it is bound with bindText and has no null branch.
        statement.bindText(18, entity.client_id)
        val _tmpInternal_note: String? = entity.internal_note
        if (_tmpInternal_note == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpInternal_note)
        }
        // Time-zone timestamps are stored as the given strings, with no parsing or conversion in
        // either direction.
        val _tmpStart_timestamp_tz: String? = entity.start_timestamp_tz
        if (_tmpStart_timestamp_tz == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpStart_timestamp_tz)
        }
        val _tmpEnd_timestamp_tz: String? = entity.end_timestamp_tz
        if (_tmpEnd_timestamp_tz == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpEnd_timestamp_tz)
        }
      }
    }
    // Only one placeholder is bound, the trip's client_id, so deleting a Trip removes whatever row
    // has that _id even if its other fields differ.
    this.__deleteAdapterOfTrip = object : EntityDeleteOrUpdateAdapter<Trip>() {
      protected override fun createQuery(): String =
          "DELETE FROM `trip_table` WHERE `_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Trip) {
        statement.bindText(1, entity.client_id)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (the false and true arguments are the
   * read-only and in-transaction flags) and blocks the calling thread until the row is written.
   */
  public override fun insertTrip(trip: Trip): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfTrip.insert(_connection, trip)
  }

  /**
   * The whole list is written in one transaction, so if one row's insert throws, the rows written
   * earlier in this call are rolled back; an empty list writes nothing. Two Trips in the list with
   * the same client_id, say "a", leave only the later one stored, because of OR REPLACE.
   */
  public override fun insertTrips(trips: List<Trip>): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfTrip.insert(_connection, trips)
  }

  /**
   * Runs the delete statement once per Trip in the set, all in one transaction; a Trip with no
   * matching _id deletes nothing and raises no error, and an empty set leaves the table untouched.
   */
  public override fun deleteTrips(fares: Set<Trip>): Unit = performBlocking(__db, false, true) {
      _connection ->
    __deleteAdapterOfTrip.handleMultiple(_connection, fares)
  }

  /**
   * Emits the whole table with the newest start_date first, and emits again each time trip_table
   * is written through this database, since createFlow watches that table name. For start dates
   * 100, 300 and 200, the list comes out 300, 200, 100. Each emission is a fresh list built by one
   * run of the query.
   */
  public override fun getTripsFlow(): Flow<List<Trip>> {
    // Same SELECT as getTrips, so the flow and the blocking call return rows in the same order.
    val _sql: String = "Select * from trip_table ORDER BY start_date DESC"
    return createFlow(__db, false, arrayOf("trip_table")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once, before the row loop; getColumnIndexOrThrow throws if
        // a name is absent from the result, so a schema missing any of these columns fails before
        // any row is read.
        val _columnIndexOfMeters: Int = getColumnIndexOrThrow(_stmt, "meters")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "end_date")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "start_date")
        val _columnIndexOfFareInfo: Int = getColumnIndexOrThrow(_stmt, "fare_info")
        val _columnIndexOfFees: Int = getColumnIndexOrThrow(_stmt, "fees")
        val _columnIndexOfDiscounts: Int = getColumnIndexOrThrow(_stmt, "discounts")
        val _columnIndexOfTripWaitIntervals: Int = getColumnIndexOrThrow(_stmt, "trip_wait_intervals")
        val _columnIndexOfEncodedPolylineLocations: Int =
            getColumnIndexOrThrow(_stmt, "encoded_polyline_locations")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfStripeCheckoutUrl: Int = getColumnIndexOrThrow(_stmt, "stripe_checkout_url")
        val _columnIndexOfWasGuidanceUsed: Int = getColumnIndexOrThrow(_stmt, "was_guidance_used")
        val _columnIndexOfIsPaid: Int = getColumnIndexOrThrow(_stmt, "is_paid")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfStripeAccountCheckoutSessions: Int = getColumnIndexOrThrow(_stmt, "stripe_account_checkout_sessions")
        val _columnIndexOfIsFromTripEstimate: Int = getColumnIndexOrThrow(_stmt, "is_from_trip_estimate")
        val _columnIndexOfReceiptInfo: Int = getColumnIndexOrThrow(_stmt, "receipt_info")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfInternalNote: Int = getColumnIndexOrThrow(_stmt, "internal_note")
        val _columnIndexOfStartTimestampTz: Int = getColumnIndexOrThrow(_stmt, "start_timestamp_tz")
        val _columnIndexOfEndTimestampTz: Int = getColumnIndexOrThrow(_stmt, "end_timestamp_tz")
        val _result: MutableList<Trip> = mutableListOf()
        // step returns false once the rows run out, so an empty table yields an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: Trip
          val _tmpMeters: Float
          // The REAL column is read as a double and narrowed to Float for Trip's first parameter.
          _tmpMeters = _stmt.getDouble(_columnIndexOfMeters).toFloat()
          val _tmpEndDate: Long
          _tmpEndDate = _stmt.getLong(_columnIndexOfEndDate)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpFareInfo: Fare?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfFareInfo)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfFareInfo)
          }
          // A NULL fare column short-circuits to a null Fare without calling toFare.
          _tmpFareInfo = _tmp?.let { __jsonTypeConverters.toFare(it) }
          val _tmpFees: List<Fee>?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfFees)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFees)
          }
          // Unlike the fare, wait intervals and receipt, the fee and discount text goes to the
          // converter even when it is null, so toFeeList and toDiscountList decide what a NULL
          // column becomes.
          _tmpFees = __jsonTypeConverters.toFeeList(_tmp_1)
          val _tmpDiscounts: List<Discount>?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfDiscounts)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDiscounts)
          }
          _tmpDiscounts = __jsonTypeConverters.toDiscountList(_tmp_2)
          val _tmpTripWaitIntervals: List<WaitInterval>?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfTripWaitIntervals)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfTripWaitIntervals)
          }
          _tmpTripWaitIntervals = _tmp_3?.let { __jsonTypeConverters.toWaitList(it) }
          val _tmpEncoded_polyline_locations: String?
          if (_stmt.isNull(_columnIndexOfEncodedPolylineLocations)) {
            _tmpEncoded_polyline_locations = null
          } else {
            // Text columns that need no conversion are copied straight into the Trip; getText is
            // reached only after isNull has ruled out NULL.
            _tmpEncoded_polyline_locations = _stmt.getText(_columnIndexOfEncodedPolylineLocations)
          }
          val _tmpServer_id: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServer_id = null
          } else {
            // server_id is read as a Long only when the cell isn't NULL, which keeps a missing id
            // apart from 0.
            _tmpServer_id = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpDirty: Boolean
          val _tmp_4: Int
          // The integer is cut to Int before the non-zero test; toInt keeps only the low 32 bits,
          // so 1 reads as true and a stored 4294967296 would read as false.
          _tmp_4 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_4 != 0
          val _tmpStripe_checkout_url: String?
          if (_stmt.isNull(_columnIndexOfStripeCheckoutUrl)) {
            _tmpStripe_checkout_url = null
          } else {
            _tmpStripe_checkout_url = _stmt.getText(_columnIndexOfStripeCheckoutUrl)
          }
          val _tmpWasGuidanceUsed: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfWasGuidanceUsed).toInt()
          _tmpWasGuidanceUsed = _tmp_5 != 0
          val _tmpIs_paid: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsPaid).toInt()
          _tmpIs_paid = _tmp_6 != 0
          val _tmpPayment_method: PaymentMethodType?
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          // A NULL payment column gives a null method. Any other text must match one enum name
          // exactly, or the mapper throws IllegalArgumentException, which ends this flow with that
          // error.
          _tmpPayment_method = _tmp_7?.let { __PaymentMethodType_stringToEnum(it) }
          val _tmpStripe_account_checkout_sessions: StripeCheckoutSession?
          val _tmp_8: String?
          if (_stmt.isNull(_columnIndexOfStripeAccountCheckoutSessions)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfStripeAccountCheckoutSessions)
          }
          _tmpStripe_account_checkout_sessions = _tmp_8?.let { __jsonTypeConverters.toStripeCheckoutSessionList(it) }
          val _tmpIs_from_trip_estimate: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsFromTripEstimate).toInt()
          _tmpIs_from_trip_estimate = _tmp_9 != 0
          val _tmpReceipt_info: ReceiptInfo?
          val _tmp_10: String?
          if (_stmt.isNull(_columnIndexOfReceiptInfo)) {
            _tmp_10 = null
          } else {
            _tmp_10 = _stmt.getText(_columnIndexOfReceiptInfo)
          }
          _tmpReceipt_info = _tmp_10?.let { __jsonTypeConverters.toReceiptInfo(it) }
          val _tmpClient_id: String
          // _id is read with getText and no isNull check, matching the non-null bind on write.
          _tmpClient_id = _stmt.getText(_columnIndexOfClientId)
          val _tmpInternal_note: String?
          if (_stmt.isNull(_columnIndexOfInternalNote)) {
            _tmpInternal_note = null
          } else {
            _tmpInternal_note = _stmt.getText(_columnIndexOfInternalNote)
          }
          val _tmpStart_timestamp_tz: String?
          if (_stmt.isNull(_columnIndexOfStartTimestampTz)) {
            _tmpStart_timestamp_tz = null
          } else {
            _tmpStart_timestamp_tz = _stmt.getText(_columnIndexOfStartTimestampTz)
          }
          val _tmpEnd_timestamp_tz: String?
          if (_stmt.isNull(_columnIndexOfEndTimestampTz)) {
            _tmpEnd_timestamp_tz = null
          } else {
            _tmpEnd_timestamp_tz = _stmt.getText(_columnIndexOfEndTimestampTz)
          }
          // Arguments are positional and follow the same 21-column order as the insert statement;
          // swapping two arguments of the same type here, such as the two timestamp strings, would
          // still compile and put the data in the wrong fields.
          _item = Trip(_tmpMeters,_tmpEndDate,_tmpStartDate,_tmpFareInfo,_tmpFees,_tmpDiscounts,_tmpTripWaitIntervals,_tmpEncoded_polyline_locations,_tmpServer_id,_tmpDirty,_tmpStripe_checkout_url,_tmpWasGuidanceUsed,_tmpIs_paid,_tmpPayment_method,_tmpStripe_account_checkout_sessions,_tmpIs_from_trip_estimate,_tmpReceipt_info,_tmpClient_id,_tmpInternal_note,_tmpStart_timestamp_tz,_tmpEnd_timestamp_tz)
          _result.add(_item)
        }
        // The list is the lambda's value, so it is what the flow emits for this run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches one trip by _id: emits the Trip while a matching row exists and null when none does.
   * It re-emits on every write to trip_table, including writes that only touch other rows.
   */
  public override fun getTripFlow(id: String): Flow<Trip?> {
    // Filters on _id, the column that holds client_id.
    val _sql: String = "SELECT * FROM trip_table WHERE _id=? "
    return createFlow(__db, false, arrayOf("trip_table")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id fills the only placeholder and is bound before step, so the query runs with it.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfMeters: Int = getColumnIndexOrThrow(_stmt, "meters")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "end_date")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "start_date")
        val _columnIndexOfFareInfo: Int = getColumnIndexOrThrow(_stmt, "fare_info")
        val _columnIndexOfFees: Int = getColumnIndexOrThrow(_stmt, "fees")
        val _columnIndexOfDiscounts: Int = getColumnIndexOrThrow(_stmt, "discounts")
        val _columnIndexOfTripWaitIntervals: Int = getColumnIndexOrThrow(_stmt, "trip_wait_intervals")
        val _columnIndexOfEncodedPolylineLocations: Int =
            getColumnIndexOrThrow(_stmt, "encoded_polyline_locations")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfStripeCheckoutUrl: Int = getColumnIndexOrThrow(_stmt, "stripe_checkout_url")
        val _columnIndexOfWasGuidanceUsed: Int = getColumnIndexOrThrow(_stmt, "was_guidance_used")
        val _columnIndexOfIsPaid: Int = getColumnIndexOrThrow(_stmt, "is_paid")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfStripeAccountCheckoutSessions: Int = getColumnIndexOrThrow(_stmt, "stripe_account_checkout_sessions")
        val _columnIndexOfIsFromTripEstimate: Int = getColumnIndexOrThrow(_stmt, "is_from_trip_estimate")
        val _columnIndexOfReceiptInfo: Int = getColumnIndexOrThrow(_stmt, "receipt_info")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfInternalNote: Int = getColumnIndexOrThrow(_stmt, "internal_note")
        val _columnIndexOfStartTimestampTz: Int = getColumnIndexOrThrow(_stmt, "start_timestamp_tz")
        val _columnIndexOfEndTimestampTz: Int = getColumnIndexOrThrow(_stmt, "end_timestamp_tz")
        val _result: Trip?
        if (_stmt.step()) {
          val _tmpMeters: Float
          _tmpMeters = _stmt.getDouble(_columnIndexOfMeters).toFloat()
          val _tmpEndDate: Long
          _tmpEndDate = _stmt.getLong(_columnIndexOfEndDate)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpFareInfo: Fare?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfFareInfo)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfFareInfo)
          }
          _tmpFareInfo = _tmp?.let { __jsonTypeConverters.toFare(it) }
          val _tmpFees: List<Fee>?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfFees)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFees)
          }
          _tmpFees = __jsonTypeConverters.toFeeList(_tmp_1)
          val _tmpDiscounts: List<Discount>?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfDiscounts)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDiscounts)
          }
          _tmpDiscounts = __jsonTypeConverters.toDiscountList(_tmp_2)
          val _tmpTripWaitIntervals: List<WaitInterval>?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfTripWaitIntervals)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfTripWaitIntervals)
          }
          _tmpTripWaitIntervals = _tmp_3?.let { __jsonTypeConverters.toWaitList(it) }
          val _tmpEncoded_polyline_locations: String?
          if (_stmt.isNull(_columnIndexOfEncodedPolylineLocations)) {
            _tmpEncoded_polyline_locations = null
          } else {
            _tmpEncoded_polyline_locations = _stmt.getText(_columnIndexOfEncodedPolylineLocations)
          }
          val _tmpServer_id: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServer_id = null
          } else {
            _tmpServer_id = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpDirty: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_4 != 0
          val _tmpStripe_checkout_url: String?
          if (_stmt.isNull(_columnIndexOfStripeCheckoutUrl)) {
            _tmpStripe_checkout_url = null
          } else {
            _tmpStripe_checkout_url = _stmt.getText(_columnIndexOfStripeCheckoutUrl)
          }
          val _tmpWasGuidanceUsed: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfWasGuidanceUsed).toInt()
          _tmpWasGuidanceUsed = _tmp_5 != 0
          val _tmpIs_paid: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsPaid).toInt()
          _tmpIs_paid = _tmp_6 != 0
          val _tmpPayment_method: PaymentMethodType?
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          _tmpPayment_method = _tmp_7?.let { __PaymentMethodType_stringToEnum(it) }
          val _tmpStripe_account_checkout_sessions: StripeCheckoutSession?
          val _tmp_8: String?
          if (_stmt.isNull(_columnIndexOfStripeAccountCheckoutSessions)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getText(_columnIndexOfStripeAccountCheckoutSessions)
          }
          _tmpStripe_account_checkout_sessions = _tmp_8?.let { __jsonTypeConverters.toStripeCheckoutSessionList(it) }
          val _tmpIs_from_trip_estimate: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsFromTripEstimate).toInt()
          _tmpIs_from_trip_estimate = _tmp_9 != 0
          val _tmpReceipt_info: ReceiptInfo?
          val _tmp_10: String?
          if (_stmt.isNull(_columnIndexOfReceiptInfo)) {
            _tmp_10 = null
          } else {
            _tmp_10 = _stmt.getText(_columnIndexOfReceiptInfo)
          }
          _tmpReceipt_info = _tmp_10?.let { __jsonTypeConverters.toReceiptInfo(it) }
          val _tmpClient_id: String
          _tmpClient_id = _stmt.getText(_columnIndexOfClientId)
          val _tmpInternal_note: String?
          if (_stmt.isNull(_columnIndexOfInternalNote)) {
            _tmpInternal_note = null
          } else {
            _tmpInternal_note = _stmt.getText(_columnIndexOfInternalNote)
          }
          val _tmpStart_timestamp_tz: String?
          if (_stmt.isNull(_columnIndexOfStartTimestampTz)) {
            _tmpStart_timestamp_tz = null
          } else {
            _tmpStart_timestamp_tz = _stmt.getText(_columnIndexOfStartTimestampTz)
          }
          val _tmpEnd_timestamp_tz: String?
          if (_stmt.isNull(_columnIndexOfEndTimestampTz)) {
            _tmpEnd_timestamp_tz = null
          } else {
            _tmpEnd_timestamp_tz = _stmt.getText(_columnIndexOfEndTimestampTz)
          }
          _result = Trip(_tmpMeters,_tmpEndDate,_tmpStartDate,_tmpFareInfo,_tmpFees,_tmpDiscounts,_tmpTripWaitIntervals,_tmpEncoded_polyline_locations,_tmpServer_id,_tmpDirty,_tmpStripe_checkout_url,_tmpWasGuidanceUsed,_tmpIs_paid,_tmpPayment_method,_tmpStripe_account_checkout_sessions,_tmpIs_from_trip_estimate,_tmpReceipt_info,_tmpClient_id,_tmpInternal_note,_tmpStart_timestamp_tz,_tmpEnd_timestamp_tz)
        } else {
          // No match yields null rather than an error, unlike getTrip.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Blocking single-row lookup on a read-only connection without a transaction; it blocks the
   * caller until the row is read, and it throws instead of returning null when no row has the id.
   */
  public override fun getTrip(id: String): Trip = performBlocking(__db, true, false) {
      _connection ->
    val _sql: String = "SELECT * FROM trip_table WHERE _id=? "
    // Prepared inside the performBlocking block, so it belongs to this one connection and is
    // closed before the block returns.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // An id with no stored row leads to the error branch below.
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfMeters: Int = getColumnIndexOrThrow(_stmt, "meters")
      val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "end_date")
      val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "start_date")
      val _columnIndexOfFareInfo: Int = getColumnIndexOrThrow(_stmt, "fare_info")
      val _columnIndexOfFees: Int = getColumnIndexOrThrow(_stmt, "fees")
      val _columnIndexOfDiscounts: Int = getColumnIndexOrThrow(_stmt, "discounts")
      val _columnIndexOfTripWaitIntervals: Int = getColumnIndexOrThrow(_stmt, "trip_wait_intervals")
      val _columnIndexOfEncodedPolylineLocations: Int =
          getColumnIndexOrThrow(_stmt, "encoded_polyline_locations")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
      val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
      val _columnIndexOfStripeCheckoutUrl: Int = getColumnIndexOrThrow(_stmt, "stripe_checkout_url")
      val _columnIndexOfWasGuidanceUsed: Int = getColumnIndexOrThrow(_stmt, "was_guidance_used")
      val _columnIndexOfIsPaid: Int = getColumnIndexOrThrow(_stmt, "is_paid")
      val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
      val _columnIndexOfStripeAccountCheckoutSessions: Int = getColumnIndexOrThrow(_stmt, "stripe_account_checkout_sessions")
      val _columnIndexOfIsFromTripEstimate: Int = getColumnIndexOrThrow(_stmt, "is_from_trip_estimate")
      val _columnIndexOfReceiptInfo: Int = getColumnIndexOrThrow(_stmt, "receipt_info")
      val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "_id")
      val _columnIndexOfInternalNote: Int = getColumnIndexOrThrow(_stmt, "internal_note")
      val _columnIndexOfStartTimestampTz: Int = getColumnIndexOrThrow(_stmt, "start_timestamp_tz")
      val _columnIndexOfEndTimestampTz: Int = getColumnIndexOrThrow(_stmt, "end_timestamp_tz")
      // Non-null type: the branch below either builds a Trip or throws, so there is no path that
      // leaves it unset.
      val _result: Trip
      if (_stmt.step()) {
        val _tmpMeters: Float
        _tmpMeters = _stmt.getDouble(_columnIndexOfMeters).toFloat()
        val _tmpEndDate: Long
        _tmpEndDate = _stmt.getLong(_columnIndexOfEndDate)
        val _tmpStartDate: Long
        _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
        val _tmpFareInfo: Fare?
        val _tmp: String?
        if (_stmt.isNull(_columnIndexOfFareInfo)) {
          _tmp = null
        } else {
          _tmp = _stmt.getText(_columnIndexOfFareInfo)
        }
        _tmpFareInfo = _tmp?.let { __jsonTypeConverters.toFare(it) }
        val _tmpFees: List<Fee>?
        val _tmp_1: String?
        if (_stmt.isNull(_columnIndexOfFees)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _stmt.getText(_columnIndexOfFees)
        }
        _tmpFees = __jsonTypeConverters.toFeeList(_tmp_1)
        val _tmpDiscounts: List<Discount>?
        val _tmp_2: String?
        if (_stmt.isNull(_columnIndexOfDiscounts)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getText(_columnIndexOfDiscounts)
        }
        _tmpDiscounts = __jsonTypeConverters.toDiscountList(_tmp_2)
        val _tmpTripWaitIntervals: List<WaitInterval>?
        val _tmp_3: String?
        if (_stmt.isNull(_columnIndexOfTripWaitIntervals)) {
          _tmp_3 = null
        } else {
          _tmp_3 = _stmt.getText(_columnIndexOfTripWaitIntervals)
        }
        _tmpTripWaitIntervals = _tmp_3?.let { __jsonTypeConverters.toWaitList(it) }
        val _tmpEncoded_polyline_locations: String?
        if (_stmt.isNull(_columnIndexOfEncodedPolylineLocations)) {
          _tmpEncoded_polyline_locations = null
        } else {
          _tmpEncoded_polyline_locations = _stmt.getText(_columnIndexOfEncodedPolylineLocations)
        }
        val _tmpServer_id: Long?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServer_id = null
        } else {
          _tmpServer_id = _stmt.getLong(_columnIndexOfServerId)
        }
        val _tmpDirty: Boolean
        val _tmp_4: Int
        _tmp_4 = _stmt.getLong(_columnIndexOfDirty).toInt()
        _tmpDirty = _tmp_4 != 0
        val _tmpStripe_checkout_url: String?
        if (_stmt.isNull(_columnIndexOfStripeCheckoutUrl)) {
          _tmpStripe_checkout_url = null
        } else {
          _tmpStripe_checkout_url = _stmt.getText(_columnIndexOfStripeCheckoutUrl)
        }
        val _tmpWasGuidanceUsed: Boolean
        val _tmp_5: Int
        _tmp_5 = _stmt.getLong(_columnIndexOfWasGuidanceUsed).toInt()
        _tmpWasGuidanceUsed = _tmp_5 != 0
        val _tmpIs_paid: Boolean
        val _tmp_6: Int
        _tmp_6 = _stmt.getLong(_columnIndexOfIsPaid).toInt()
        _tmpIs_paid = _tmp_6 != 0
        val _tmpPayment_method: PaymentMethodType?
        val _tmp_7: String?
        if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
          _tmp_7 = null
        } else {
          _tmp_7 = _stmt.getText(_columnIndexOfPaymentMethod)
        }
        _tmpPayment_method = _tmp_7?.let { __PaymentMethodType_stringToEnum(it) }
        val _tmpStripe_account_checkout_sessions: StripeCheckoutSession?
        val _tmp_8: String?
        if (_stmt.isNull(_columnIndexOfStripeAccountCheckoutSessions)) {
          _tmp_8 = null
        } else {
          _tmp_8 = _stmt.getText(_columnIndexOfStripeAccountCheckoutSessions)
        }
        _tmpStripe_account_checkout_sessions = _tmp_8?.let { __jsonTypeConverters.toStripeCheckoutSessionList(it) }
        val _tmpIs_from_trip_estimate: Boolean
        val _tmp_9: Int
        _tmp_9 = _stmt.getLong(_columnIndexOfIsFromTripEstimate).toInt()
        _tmpIs_from_trip_estimate = _tmp_9 != 0
        val _tmpReceipt_info: ReceiptInfo?
        val _tmp_10: String?
        if (_stmt.isNull(_columnIndexOfReceiptInfo)) {
          _tmp_10 = null
        } else {
          _tmp_10 = _stmt.getText(_columnIndexOfReceiptInfo)
        }
        _tmpReceipt_info = _tmp_10?.let { __jsonTypeConverters.toReceiptInfo(it) }
        val _tmpClient_id: String
        _tmpClient_id = _stmt.getText(_columnIndexOfClientId)
        val _tmpInternal_note: String?
        if (_stmt.isNull(_columnIndexOfInternalNote)) {
          _tmpInternal_note = null
        } else {
          _tmpInternal_note = _stmt.getText(_columnIndexOfInternalNote)
        }
        val _tmpStart_timestamp_tz: String?
        if (_stmt.isNull(_columnIndexOfStartTimestampTz)) {
          _tmpStart_timestamp_tz = null
        } else {
          _tmpStart_timestamp_tz = _stmt.getText(_columnIndexOfStartTimestampTz)
        }
        val _tmpEnd_timestamp_tz: String?
        if (_stmt.isNull(_columnIndexOfEndTimestampTz)) {
          _tmpEnd_timestamp_tz = null
        } else {
          _tmpEnd_timestamp_tz = _stmt.getText(_columnIndexOfEndTimestampTz)
        }
        _result = Trip(_tmpMeters,_tmpEndDate,_tmpStartDate,_tmpFareInfo,_tmpFees,_tmpDiscounts,_tmpTripWaitIntervals,_tmpEncoded_polyline_locations,_tmpServer_id,_tmpDirty,_tmpStripe_checkout_url,_tmpWasGuidanceUsed,_tmpIs_paid,_tmpPayment_method,_tmpStripe_account_checkout_sessions,_tmpIs_from_trip_estimate,_tmpReceipt_info,_tmpClient_id,_tmpInternal_note,_tmpStart_timestamp_tz,_tmpEnd_timestamp_tz)
      } else {
        // error throws IllegalStateException with this message, so a caller that passes an id with
        // no row gets an exception, not null.
        error("The query result was empty, but expected a single row to return a NON-NULL object of type 'midanix.ridemeter.models.Trip'.")
      }
      _result
    } finally {
      // Closing in finally runs both after a normal return and after the error above.
      _stmt.close()
    }
  }

  /**
   * Blocking snapshot of all trips in the same newest-first order as getTripsFlow; it runs once
   * and does not update later.
   */
  public override fun getTrips(): List<Trip> = performBlocking(__db, true, false) {
      _connection ->
    val _sql: String = "Select * from trip_table ORDER BY start_date DESC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfMeters: Int = getColumnIndexOrThrow(_stmt, "meters")
      val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "end_date")
      val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "start_date")
      val _columnIndexOfFareInfo: Int = getColumnIndexOrThrow(_stmt, "fare_info")
      val _columnIndexOfFees: Int = getColumnIndexOrThrow(_stmt, "fees")
      val _columnIndexOfDiscounts: Int = getColumnIndexOrThrow(_stmt, "discounts")
      val _columnIndexOfTripWaitIntervals: Int = getColumnIndexOrThrow(_stmt, "trip_wait_intervals")
      val _columnIndexOfEncodedPolylineLocations: Int =
          getColumnIndexOrThrow(_stmt, "encoded_polyline_locations")
      val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
      val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
      val _columnIndexOfStripeCheckoutUrl: Int = getColumnIndexOrThrow(_stmt, "stripe_checkout_url")
      val _columnIndexOfWasGuidanceUsed: Int = getColumnIndexOrThrow(_stmt, "was_guidance_used")
      val _columnIndexOfIsPaid: Int = getColumnIndexOrThrow(_stmt, "is_paid")
      val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
      val _columnIndexOfStripeAccountCheckoutSessions: Int = getColumnIndexOrThrow(_stmt, "stripe_account_checkout_sessions")
      val _columnIndexOfIsFromTripEstimate: Int = getColumnIndexOrThrow(_stmt, "is_from_trip_estimate")
      val _columnIndexOfReceiptInfo: Int = getColumnIndexOrThrow(_stmt, "receipt_info")
      val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "_id")
      val _columnIndexOfInternalNote: Int = getColumnIndexOrThrow(_stmt, "internal_note")
      val _columnIndexOfStartTimestampTz: Int = getColumnIndexOrThrow(_stmt, "start_timestamp_tz")
      val _columnIndexOfEndTimestampTz: Int = getColumnIndexOrThrow(_stmt, "end_timestamp_tz")
      // Built fresh on each call, so every caller gets its own list.
      val _result: MutableList<Trip> = mutableListOf()
      // Rows are appended in the order the query returns them, so the list keeps the start_date
      // DESC order.
      while (_stmt.step()) {
        val _item: Trip
        val _tmpMeters: Float
        _tmpMeters = _stmt.getDouble(_columnIndexOfMeters).toFloat()
        val _tmpEndDate: Long
        _tmpEndDate = _stmt.getLong(_columnIndexOfEndDate)
        val _tmpStartDate: Long
        _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
        val _tmpFareInfo: Fare?
        val _tmp: String?
        if (_stmt.isNull(_columnIndexOfFareInfo)) {
          _tmp = null
        } else {
          _tmp = _stmt.getText(_columnIndexOfFareInfo)
        }
        _tmpFareInfo = _tmp?.let { __jsonTypeConverters.toFare(it) }
        val _tmpFees: List<Fee>?
        val _tmp_1: String?
        if (_stmt.isNull(_columnIndexOfFees)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _stmt.getText(_columnIndexOfFees)
        }
        _tmpFees = __jsonTypeConverters.toFeeList(_tmp_1)
        val _tmpDiscounts: List<Discount>?
        val _tmp_2: String?
        if (_stmt.isNull(_columnIndexOfDiscounts)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getText(_columnIndexOfDiscounts)
        }
        _tmpDiscounts = __jsonTypeConverters.toDiscountList(_tmp_2)
        val _tmpTripWaitIntervals: List<WaitInterval>?
        val _tmp_3: String?
        if (_stmt.isNull(_columnIndexOfTripWaitIntervals)) {
          _tmp_3 = null
        } else {
          _tmp_3 = _stmt.getText(_columnIndexOfTripWaitIntervals)
        }
        _tmpTripWaitIntervals = _tmp_3?.let { __jsonTypeConverters.toWaitList(it) }
        val _tmpEncoded_polyline_locations: String?
        if (_stmt.isNull(_columnIndexOfEncodedPolylineLocations)) {
          _tmpEncoded_polyline_locations = null
        } else {
          _tmpEncoded_polyline_locations = _stmt.getText(_columnIndexOfEncodedPolylineLocations)
        }
        val _tmpServer_id: Long?
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServer_id = null
        } else {
          _tmpServer_id = _stmt.getLong(_columnIndexOfServerId)
        }
        val _tmpDirty: Boolean
        val _tmp_4: Int
        _tmp_4 = _stmt.getLong(_columnIndexOfDirty).toInt()
        _tmpDirty = _tmp_4 != 0
        val _tmpStripe_checkout_url: String?
        if (_stmt.isNull(_columnIndexOfStripeCheckoutUrl)) {
          _tmpStripe_checkout_url = null
        } else {
          _tmpStripe_checkout_url = _stmt.getText(_columnIndexOfStripeCheckoutUrl)
        }
        val _tmpWasGuidanceUsed: Boolean
        val _tmp_5: Int
        _tmp_5 = _stmt.getLong(_columnIndexOfWasGuidanceUsed).toInt()
        _tmpWasGuidanceUsed = _tmp_5 != 0
        val _tmpIs_paid: Boolean
        val _tmp_6: Int
        _tmp_6 = _stmt.getLong(_columnIndexOfIsPaid).toInt()
        _tmpIs_paid = _tmp_6 != 0
        val _tmpPayment_method: PaymentMethodType?
        val _tmp_7: String?
        if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
          _tmp_7 = null
        } else {
          _tmp_7 = _stmt.getText(_columnIndexOfPaymentMethod)
        }
        _tmpPayment_method = _tmp_7?.let { __PaymentMethodType_stringToEnum(it) }
        val _tmpStripe_account_checkout_sessions: StripeCheckoutSession?
        val _tmp_8: String?
        if (_stmt.isNull(_columnIndexOfStripeAccountCheckoutSessions)) {
          _tmp_8 = null
        } else {
          _tmp_8 = _stmt.getText(_columnIndexOfStripeAccountCheckoutSessions)
        }
        _tmpStripe_account_checkout_sessions = _tmp_8?.let { __jsonTypeConverters.toStripeCheckoutSessionList(it) }
        val _tmpIs_from_trip_estimate: Boolean
        val _tmp_9: Int
        _tmp_9 = _stmt.getLong(_columnIndexOfIsFromTripEstimate).toInt()
        _tmpIs_from_trip_estimate = _tmp_9 != 0
        val _tmpReceipt_info: ReceiptInfo?
        val _tmp_10: String?
        if (_stmt.isNull(_columnIndexOfReceiptInfo)) {
          _tmp_10 = null
        } else {
          _tmp_10 = _stmt.getText(_columnIndexOfReceiptInfo)
        }
        _tmpReceipt_info = _tmp_10?.let { __jsonTypeConverters.toReceiptInfo(it) }
        val _tmpClient_id: String
        _tmpClient_id = _stmt.getText(_columnIndexOfClientId)
        val _tmpInternal_note: String?
        if (_stmt.isNull(_columnIndexOfInternalNote)) {
          _tmpInternal_note = null
        } else {
          _tmpInternal_note = _stmt.getText(_columnIndexOfInternalNote)
        }
        val _tmpStart_timestamp_tz: String?
        if (_stmt.isNull(_columnIndexOfStartTimestampTz)) {
          _tmpStart_timestamp_tz = null
        } else {
          _tmpStart_timestamp_tz = _stmt.getText(_columnIndexOfStartTimestampTz)
        }
        val _tmpEnd_timestamp_tz: String?
        if (_stmt.isNull(_columnIndexOfEndTimestampTz)) {
          _tmpEnd_timestamp_tz = null
        } else {
          _tmpEnd_timestamp_tz = _stmt.getText(_columnIndexOfEndTimestampTz)
        }
        _item = Trip(_tmpMeters,_tmpEndDate,_tmpStartDate,_tmpFareInfo,_tmpFees,_tmpDiscounts,_tmpTripWaitIntervals,_tmpEncoded_polyline_locations,_tmpServer_id,_tmpDirty,_tmpStripe_checkout_url,_tmpWasGuidanceUsed,_tmpIs_paid,_tmpPayment_method,_tmpStripe_account_checkout_sessions,_tmpIs_from_trip_estimate,_tmpReceipt_info,_tmpClient_id,_tmpInternal_note,_tmpStart_timestamp_tz,_tmpEnd_timestamp_tz)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes, in one transaction, every row that either has dirty stored as 0 or already has a
   * server_id. A row survives only when dirty is non-zero and server_id is NULL: dirty 1 with
   * server_id NULL stays, dirty 1 with server_id 42 is deleted, and dirty 0 with server_id NULL is
   * deleted.
   */
  public override fun deleteUploadedTrips(): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM trip_table WHERE dirty = 0 OR server_id IS NOT NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A DELETE returns no rows, so a single step call runs it to completion.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties trip_table in one transaction; any open Flow from this class then re-runs its query
   * and emits an empty list or null.
   */
  public override fun deleteAllTrips(): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM trip_table"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Maps each enum constant to its exact name. The when has one branch per constant and no else,
   * so adding a constant to PaymentMethodType stops this from compiling until a branch is added.
   */
  private fun __PaymentMethodType_enumToString(_value: PaymentMethodType): String = when (_value) {
    PaymentMethodType.TERMINAL -> "TERMINAL"
    PaymentMethodType.WEB_LINK -> "WEB_LINK"
    PaymentMethodType.CASH -> "CASH"
    PaymentMethodType.WEB_LINK_PREPAID -> "WEB_LINK_PREPAID"
    PaymentMethodType.UNKNOWN -> "UNKNOWN"
  }

  /**
   * Reverses the mapping above with exact, case-sensitive matching, so text such as "cash" lands
   * in else and throws IllegalArgumentException naming the value.
   */
  private fun __PaymentMethodType_stringToEnum(_value: String): PaymentMethodType = when (_value) {
    "TERMINAL" -> PaymentMethodType.TERMINAL
    "WEB_LINK" -> PaymentMethodType.WEB_LINK
    "CASH" -> PaymentMethodType.CASH
    "WEB_LINK_PREPAID" -> PaymentMethodType.WEB_LINK_PREPAID
    "UNKNOWN" -> PaymentMethodType.UNKNOWN
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    /**
     * Reports no required converter classes; this class constructs its JsonTypeConverters itself
     * instead of receiving one.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
