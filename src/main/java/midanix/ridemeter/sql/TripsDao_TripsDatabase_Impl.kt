/*
 * Maps Trip objects to and from rows of `trip_table` in a Room database and implements the
 * TripsDao operations on top of that mapping. Writes go through two adapters. The insert adapter
 * binds all 21 columns, turning nested objects into JSON text through one shared
 * JsonTypeConverters instance and the payment method into its constant name. The delete adapter
 * binds only the `_id` key. Reads prepare a SELECT, look each column up by name, and rebuild every
 * Trip through the same converters in reverse, either once as a blocking call or as a Flow that
 * re-runs when `trip_table` changes. Every write runs inside a transaction, and every statement
 * this class prepares itself is closed in a finally block.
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

@Suppress("ktlint:standard:backing-property-naming")
public class TripsDao_TripsDatabase_Impl(
  private val __db: RoomDatabase,
) : TripsDao {
  /**
   * One instance is shared by the insert adapter and all four readers, so a Trip written here is
   * decoded by the same converter object that encoded it.
   */
  private val jsonTypeConverters: JsonTypeConverters = JsonTypeConverters()

  /**
   * Turns one Trip into one row. Because the statement is INSERT OR REPLACE, a row that clashes
   * with an existing one on a unique constraint deletes the old row and writes this one instead of
   * raising an error.
   */
  private val __insertAdapterOfTrip: EntityInsertAdapter<Trip> = object : EntityInsertAdapter<Trip>() {
    // The column list fixes the bind positions used below: the n-th column here is the ?-slot
    // bound with index n, so `_id` is slot 18. Adding or reordering a column means renumbering
    // every later bind call and the 21 placeholders.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `trip_table` (`meters`,`end_date`,`start_date`,`fare_info`,`fees`,`discounts`,`trip_wait_intervals`,`encoded_polyline_locations`,`server_id`,`dirty`,`stripe_checkout_url`,`was_guidance_used`,`is_paid`,`payment_method`,`stripe_account_checkout_sessions`,`is_from_trip_estimate`,`receipt_info`,`_id`,`internal_note`,`start_timestamp_tz`,`end_timestamp_tz`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Trip) {
      // The Float is widened to Double for storage; widening is exact, so 12.5f is stored as 12.5
      // and the readers' toFloat gives 12.5f back unchanged.
      statement.bindDouble(1, entity.meters.toDouble())
      statement.bindLong(2, entity.endDate)
      statement.bindLong(3, entity.startDate)
      val _tmpFareInfo: Fare? = entity.fareInfo
      // A null Fare skips the converter and becomes SQL NULL; otherwise the column holds the
      // converter's JSON text for it.
      val _tmp: String? = if (_tmpFareInfo == null) null else jsonTypeConverters.fromFare(_tmpFareInfo)
      if (_tmp == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmp)
      }
      val _tmpFees: List<Fee>? = entity.fees
      // Fees follow the same null-to-NULL rule on write, but the readers pass even a NULL column
      // to toFeeList. A Trip saved with null fees therefore comes back with whatever non-null list
      // that converter builds from null.
      val _tmp_1: String? = if (_tmpFees == null) null else jsonTypeConverters.fromFeeList(_tmpFees)
      if (_tmp_1 == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmp_1)
      }
      val _tmpDiscounts: List<Discount>? = entity.discounts
      // As with fees, a null list is written as NULL yet read back through toDiscountList into a
      // non-null List<Discount>.
      val _tmp_2: String? = if (_tmpDiscounts == null) null else jsonTypeConverters.fromDiscountList(_tmpDiscounts)
      if (_tmp_2 == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmp_2)
      }
      val _tmpTrip_wait_intervals: List<WaitInterval>? = entity.trip_wait_intervals
      // Unlike fees and discounts, wait intervals keep null on both sides: NULL is written for a
      // null list and read back as null without calling the converter.
      val _tmp_3: String? = if (_tmpTrip_wait_intervals == null) null else jsonTypeConverters.fromWaitList(_tmpTrip_wait_intervals)
      if (_tmp_3 == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmp_3)
      }
      val _tmpEncoded_polyline_locations: String? = entity.encoded_polyline_locations
      // Plain nullable strings need no converter; null maps straight to SQL NULL here and back to
      // null in the readers.
      if (_tmpEncoded_polyline_locations == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpEncoded_polyline_locations)
      }
      val _tmpServer_id: Long? = entity.server_id
      // A missing server id is stored as NULL, which is exactly what deleteUploadedTrips tests
      // with IS NOT NULL.
      if (_tmpServer_id == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpServer_id)
      }
      // Booleans are stored as the integers 1 or 0; the readers treat any non-zero value as true.
      val _tmp_4: Int = if (entity.dirty) 1 else 0
      statement.bindLong(10, _tmp_4.toLong())
      val _tmpStripe_checkout_url: String? = entity.stripe_checkout_url
      if (_tmpStripe_checkout_url == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpStripe_checkout_url)
      }
      val _tmp_5: Int = if (entity.was_guidance_used) 1 else 0
      statement.bindLong(12, _tmp_5.toLong())
      val _tmp_6: Int = if (entity.is_paid) 1 else 0
      statement.bindLong(13, _tmp_6.toLong())
      val _tmpPayment_method: PaymentMethodType? = entity.payment_method
      if (_tmpPayment_method == null) {
        statement.bindNull(14)
      } else {
        // The enum is stored by its constant name, so renaming a constant changes the text written
        // and stops older rows holding the old name from being read back by
        // paymentMethodTypeFromString.
        statement.bindText(14, paymentMethodTypeToString(_tmpPayment_method))
      }
      val _tmpStripe_account_checkout_sessions: StripeCheckoutSession? = entity.stripe_account_checkout_sessions
      val _tmp_7: String? = if (_tmpStripe_account_checkout_sessions == null) null else jsonTypeConverters.fromStripeCheckoutSessionList(_tmpStripe_account_checkout_sessions)
      if (_tmp_7 == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmp_7)
      }
      val _tmp_8: Int = if (entity.is_from_trip_estimate) 1 else 0
      statement.bindLong(16, _tmp_8.toLong())
      val _tmpReceipt_info: ReceiptInfo? = entity.receipt_info
      // Receipt info follows the Fare pattern: JSON text when present, NULL otherwise, and null
      // again on read.
      val _tmp_9: String? = if (_tmpReceipt_info == null) null else jsonTypeConverters.fromReceiptInfo(_tmpReceipt_info)
      if (_tmp_9 == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmp_9)
      }
      // `_id` is bound from client_id with no null branch because the property is non-null; it is
      // also the only value the delete adapter uses to find a row.
      statement.bindText(18, entity.client_id)
      val _tmpInternal_note: String? = entity.internal_note
      if (_tmpInternal_note == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpInternal_note)
      }
      // start_timestamp_tz and end_timestamp_tz are stored as the strings given, separately from
      // the Long start_date and end_date in slots 2 and 3. Nothing in this class keeps the two
      // forms in step.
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

  /**
   * Deletes by key alone. Only client_id is bound, so a Trip with a matching client_id removes the
   * stored row whatever its other fields hold, and a Trip with no stored row deletes nothing.
   */
  private val __deleteAdapterOfTrip: EntityDeleteOrUpdateAdapter<Trip> = object : EntityDeleteOrUpdateAdapter<Trip>() {
    protected override fun createQuery(): String = "DELETE FROM `trip_table` WHERE `_id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Trip) {
      statement.bindText(1, entity.client_id)
    }
  }

  /**
   * performBlocking is called with read-only false and transaction true. It runs the insert on the
   * calling thread and returns once the row is written.
   */
  public override fun insertTrip(trip: Trip): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfTrip.insert(_connection, trip)
  }

  /**
   * The whole list is written in one transaction, so an exception on any Trip, for example from a
   * converter, rolls back the rows already inserted by this call. An empty list writes nothing.
   */
  public override fun insertTrips(trips: List<Trip>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfTrip.insert(_connection, trips)
  }

  /**
   * handleMultiple binds and runs the DELETE once for each Trip in the set, all inside one
   * transaction. Matching uses client_id only, as set by the delete adapter.
   */
  public override fun deleteTrips(fares: Set<Trip>): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfTrip.handleMultiple(_connection, fares)
  }

  /**
   * Each collection runs the query once. createFlow then re-runs it and emits a freshly built list
   * whenever a write touches `trip_table`, the only table in the observed set.
   */
  public override fun getTripsFlow(): Flow<List<Trip>> {
    // Newest start_date first; rows with equal start_date come back in no fixed order.
    val _sql: String = "Select * from trip_table ORDER BY start_date DESC"
    // The false argument runs the query outside a transaction; the array names the tables whose
    // changes trigger a new emission.
    return createFlow(__db, false, arrayOf("trip_table")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name rather than assumed from SELECT * order, so the table's
        // column order does not matter. A missing column throws before any row is read.
        val _columnIndexOfMeters: Int = getColumnIndexOrThrow(_stmt, "meters")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "end_date")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "start_date")
        val _columnIndexOfFareInfo: Int = getColumnIndexOrThrow(_stmt, "fare_info")
        val _columnIndexOfFees: Int = getColumnIndexOrThrow(_stmt, "fees")
        val _columnIndexOfDiscounts: Int = getColumnIndexOrThrow(_stmt, "discounts")
        val _columnIndexOfTripWaitIntervals: Int = getColumnIndexOrThrow(_stmt, "trip_wait_intervals")
        val _columnIndexOfEncodedPolylineLocations: Int = getColumnIndexOrThrow(_stmt, "encoded_polyline_locations")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfStripeCheckoutUrl: Int = getColumnIndexOrThrow(_stmt, "stripe_checkout_url")
        val _columnIndexOfWasGuidanceUsed: Int = getColumnIndexOrThrow(_stmt, "was_guidance_used")
        val _columnIndexOfPaid: Int = getColumnIndexOrThrow(_stmt, "is_paid")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfStripeAccountCheckoutSessions: Int = getColumnIndexOrThrow(_stmt, "stripe_account_checkout_sessions")
        val _columnIndexOfIsFromTripEstimate: Int = getColumnIndexOrThrow(_stmt, "is_from_trip_estimate")
        val _columnIndexOfReceiptInfo: Int = getColumnIndexOrThrow(_stmt, "receipt_info")
        // The client_id property lives in the `_id` column, which is why this index name and the
        // column name differ.
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfInternalNote: Int = getColumnIndexOrThrow(_stmt, "internal_note")
        val _columnIndexOfStartTimestampTz: Int = getColumnIndexOrThrow(_stmt, "start_timestamp_tz")
        val _columnIndexOfEndTimestampTz: Int = getColumnIndexOrThrow(_stmt, "end_timestamp_tz")
        // An empty table yields an empty list, never null.
        val _result: MutableList<Trip> = mutableListOf()
        while (_stmt.step()) {
          val _item: Trip
          val _tmpMeters: Float
          // The stored REAL is read as Double and narrowed. A value written by this class survives
          // exactly, but one with more precision than a Float holds is rounded.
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
          // A NULL fare_info gives a null Fare without calling toFare.
          _tmpFareInfo = if (_tmp == null) null else jsonTypeConverters.toFare(_tmp)
          val _tmpFees: List<Fee>
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfFees)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFees)
          }
          // toFeeList receives the nullable text directly, NULL included, and must return a list;
          // that is how the non-null fees argument of Trip is filled.
          _tmpFees = jsonTypeConverters.toFeeList(_tmp_1)
          val _tmpDiscounts: List<Discount>
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfDiscounts)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDiscounts)
          }
          _tmpDiscounts = jsonTypeConverters.toDiscountList(_tmp_2)
          val _tmpTrip_wait_intervals: List<WaitInterval>?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfTripWaitIntervals)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfTripWaitIntervals)
          }
          _tmpTrip_wait_intervals = if (_tmp_3 == null) null else jsonTypeConverters.toWaitList(_tmp_3)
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
          // Any non-zero integer reads as true: 1 and 2 both give dirty = true, and only 0 gives
          // false.
          _tmpDirty = _tmp_4 != 0
          val _tmpStripe_checkout_url: String?
          if (_stmt.isNull(_columnIndexOfStripeCheckoutUrl)) {
            _tmpStripe_checkout_url = null
          } else {
            _tmpStripe_checkout_url = _stmt.getText(_columnIndexOfStripeCheckoutUrl)
          }
          val _tmpWas_guidance_used: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfWasGuidanceUsed).toInt()
          _tmpWas_guidance_used = _tmp_5 != 0
          val _tmpIs_paid: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfPaid).toInt()
          _tmpIs_paid = _tmp_6 != 0
          val _tmpPayment_method: PaymentMethodType?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPayment_method = null
          } else {
            // Text that matches none of the five names throws IllegalArgumentException. Inside a
            // Flow that error reaches the collector and ends the flow, so one bad row stops all
            // later emissions.
            _tmpPayment_method = paymentMethodTypeFromString(_stmt.getText(_columnIndexOfPaymentMethod))
          }
          val _tmpStripe_account_checkout_sessions: StripeCheckoutSession?
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfStripeAccountCheckoutSessions)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfStripeAccountCheckoutSessions)
          }
          _tmpStripe_account_checkout_sessions = if (_tmp_7 == null) null else jsonTypeConverters.toStripeCheckoutSessionList(_tmp_7)
          val _tmpIs_from_trip_estimate: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfIsFromTripEstimate).toInt()
          _tmpIs_from_trip_estimate = _tmp_8 != 0
          val _tmpReceipt_info: ReceiptInfo?
          val _tmp_9: String?
          if (_stmt.isNull(_columnIndexOfReceiptInfo)) {
            _tmp_9 = null
          } else {
            _tmp_9 = _stmt.getText(_columnIndexOfReceiptInfo)
          }
          _tmpReceipt_info = if (_tmp_9 == null) null else jsonTypeConverters.toReceiptInfo(_tmp_9)
          val _tmpClient_id: String
          // Read without a NULL check because Trip needs a non-null client_id.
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
          // Arguments are positional and must follow the Trip constructor's parameter order; they
          // mirror the insert query's column list, with client_id eighteenth.
          _item =
              Trip(_tmpMeters,_tmpEndDate,_tmpStartDate,_tmpFareInfo,_tmpFees,_tmpDiscounts,_tmpTrip_wait_intervals,_tmpEncoded_polyline_locations,_tmpServer_id,_tmpDirty,_tmpStripe_checkout_url,_tmpWas_guidance_used,_tmpIs_paid,_tmpPayment_method,_tmpStripe_account_checkout_sessions,_tmpIs_from_trip_estimate,_tmpReceipt_info,_tmpClient_id,_tmpInternal_note,_tmpStart_timestamp_tz,_tmpEnd_timestamp_tz)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a converter or the enum lookup
        // throws part way through a row.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the Trip whose `_id` equals id, or null when no such row exists. It re-emits on every
   * change to `trip_table`, including changes to other trips.
   */
  public override fun getTripFlow(id: String): Flow<Trip?> {
    val _sql: String = "SELECT * FROM trip_table WHERE _id=? "
    return createFlow(__db, false, arrayOf("trip_table")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder takes id at index 1, since SQLite bind indices start at 1.
        _stmt.bindText(_argIndex, id)
        // Column lookups depend only on the prepared SELECT *, not on the bound id, so they
        // succeed even when no row matches.
        val _columnIndexOfMeters: Int = getColumnIndexOrThrow(_stmt, "meters")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "end_date")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "start_date")
        val _columnIndexOfFareInfo: Int = getColumnIndexOrThrow(_stmt, "fare_info")
        val _columnIndexOfFees: Int = getColumnIndexOrThrow(_stmt, "fees")
        val _columnIndexOfDiscounts: Int = getColumnIndexOrThrow(_stmt, "discounts")
        val _columnIndexOfTripWaitIntervals: Int = getColumnIndexOrThrow(_stmt, "trip_wait_intervals")
        val _columnIndexOfEncodedPolylineLocations: Int = getColumnIndexOrThrow(_stmt, "encoded_polyline_locations")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfStripeCheckoutUrl: Int = getColumnIndexOrThrow(_stmt, "stripe_checkout_url")
        val _columnIndexOfWasGuidanceUsed: Int = getColumnIndexOrThrow(_stmt, "was_guidance_used")
        val _columnIndexOfPaid: Int = getColumnIndexOrThrow(_stmt, "is_paid")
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
          _tmpFareInfo = if (_tmp == null) null else jsonTypeConverters.toFare(_tmp)
          val _tmpFees: List<Fee>
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfFees)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFees)
          }
          // As in getTripsFlow, a NULL fees column still goes through toFeeList to produce a
          // non-null list.
          _tmpFees = jsonTypeConverters.toFeeList(_tmp_1)
          val _tmpDiscounts: List<Discount>
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfDiscounts)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDiscounts)
          }
          _tmpDiscounts = jsonTypeConverters.toDiscountList(_tmp_2)
          val _tmpTrip_wait_intervals: List<WaitInterval>?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfTripWaitIntervals)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfTripWaitIntervals)
          }
          _tmpTrip_wait_intervals = if (_tmp_3 == null) null else jsonTypeConverters.toWaitList(_tmp_3)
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
          val _tmpWas_guidance_used: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfWasGuidanceUsed).toInt()
          _tmpWas_guidance_used = _tmp_5 != 0
          val _tmpIs_paid: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfPaid).toInt()
          _tmpIs_paid = _tmp_6 != 0
          val _tmpPayment_method: PaymentMethodType?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPayment_method = null
          } else {
            _tmpPayment_method = paymentMethodTypeFromString(_stmt.getText(_columnIndexOfPaymentMethod))
          }
          val _tmpStripe_account_checkout_sessions: StripeCheckoutSession?
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfStripeAccountCheckoutSessions)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfStripeAccountCheckoutSessions)
          }
          _tmpStripe_account_checkout_sessions = if (_tmp_7 == null) null else jsonTypeConverters.toStripeCheckoutSessionList(_tmp_7)
          val _tmpIs_from_trip_estimate: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfIsFromTripEstimate).toInt()
          _tmpIs_from_trip_estimate = _tmp_8 != 0
          val _tmpReceipt_info: ReceiptInfo?
          val _tmp_9: String?
          if (_stmt.isNull(_columnIndexOfReceiptInfo)) {
            _tmp_9 = null
          } else {
            _tmp_9 = _stmt.getText(_columnIndexOfReceiptInfo)
          }
          _tmpReceipt_info = if (_tmp_9 == null) null else jsonTypeConverters.toReceiptInfo(_tmp_9)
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
          _result =
              Trip(_tmpMeters,_tmpEndDate,_tmpStartDate,_tmpFareInfo,_tmpFees,_tmpDiscounts,_tmpTrip_wait_intervals,_tmpEncoded_polyline_locations,_tmpServer_id,_tmpDirty,_tmpStripe_checkout_url,_tmpWas_guidance_used,_tmpIs_paid,_tmpPayment_method,_tmpStripe_account_checkout_sessions,_tmpIs_from_trip_estimate,_tmpReceipt_info,_tmpClient_id,_tmpInternal_note,_tmpStart_timestamp_tz,_tmpEnd_timestamp_tz)
        } else {
          // No matching row emits null rather than failing, so deleting the observed trip turns
          // the flow's next value to null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Blocking single lookup. Unlike getTripFlow it returns a non-null Trip and throws when id
   * matches no row.
   */
  public override fun getTrip(id: String): Trip {
    val _sql: String = "SELECT * FROM trip_table WHERE _id=? "
    // Read-only true and transaction false: the query runs once on the calling thread and nothing
    // is observed afterwards.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfMeters: Int = getColumnIndexOrThrow(_stmt, "meters")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "end_date")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "start_date")
        val _columnIndexOfFareInfo: Int = getColumnIndexOrThrow(_stmt, "fare_info")
        val _columnIndexOfFees: Int = getColumnIndexOrThrow(_stmt, "fees")
        val _columnIndexOfDiscounts: Int = getColumnIndexOrThrow(_stmt, "discounts")
        val _columnIndexOfTripWaitIntervals: Int = getColumnIndexOrThrow(_stmt, "trip_wait_intervals")
        val _columnIndexOfEncodedPolylineLocations: Int = getColumnIndexOrThrow(_stmt, "encoded_polyline_locations")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfStripeCheckoutUrl: Int = getColumnIndexOrThrow(_stmt, "stripe_checkout_url")
        val _columnIndexOfWasGuidanceUsed: Int = getColumnIndexOrThrow(_stmt, "was_guidance_used")
        val _columnIndexOfPaid: Int = getColumnIndexOrThrow(_stmt, "is_paid")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfStripeAccountCheckoutSessions: Int = getColumnIndexOrThrow(_stmt, "stripe_account_checkout_sessions")
        val _columnIndexOfIsFromTripEstimate: Int = getColumnIndexOrThrow(_stmt, "is_from_trip_estimate")
        val _columnIndexOfReceiptInfo: Int = getColumnIndexOrThrow(_stmt, "receipt_info")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfInternalNote: Int = getColumnIndexOrThrow(_stmt, "internal_note")
        val _columnIndexOfStartTimestampTz: Int = getColumnIndexOrThrow(_stmt, "start_timestamp_tz")
        val _columnIndexOfEndTimestampTz: Int = getColumnIndexOrThrow(_stmt, "end_timestamp_tz")
        // Declared non-null because the only two paths are a built Trip or the error below.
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
          _tmpFareInfo = if (_tmp == null) null else jsonTypeConverters.toFare(_tmp)
          val _tmpFees: List<Fee>
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfFees)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFees)
          }
          _tmpFees = jsonTypeConverters.toFeeList(_tmp_1)
          val _tmpDiscounts: List<Discount>
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfDiscounts)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDiscounts)
          }
          _tmpDiscounts = jsonTypeConverters.toDiscountList(_tmp_2)
          val _tmpTrip_wait_intervals: List<WaitInterval>?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfTripWaitIntervals)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfTripWaitIntervals)
          }
          _tmpTrip_wait_intervals = if (_tmp_3 == null) null else jsonTypeConverters.toWaitList(_tmp_3)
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
          val _tmpWas_guidance_used: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfWasGuidanceUsed).toInt()
          _tmpWas_guidance_used = _tmp_5 != 0
          val _tmpIs_paid: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfPaid).toInt()
          _tmpIs_paid = _tmp_6 != 0
          val _tmpPayment_method: PaymentMethodType?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPayment_method = null
          } else {
            _tmpPayment_method = paymentMethodTypeFromString(_stmt.getText(_columnIndexOfPaymentMethod))
          }
          val _tmpStripe_account_checkout_sessions: StripeCheckoutSession?
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfStripeAccountCheckoutSessions)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfStripeAccountCheckoutSessions)
          }
          _tmpStripe_account_checkout_sessions = if (_tmp_7 == null) null else jsonTypeConverters.toStripeCheckoutSessionList(_tmp_7)
          val _tmpIs_from_trip_estimate: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfIsFromTripEstimate).toInt()
          _tmpIs_from_trip_estimate = _tmp_8 != 0
          val _tmpReceipt_info: ReceiptInfo?
          val _tmp_9: String?
          if (_stmt.isNull(_columnIndexOfReceiptInfo)) {
            _tmp_9 = null
          } else {
            _tmp_9 = _stmt.getText(_columnIndexOfReceiptInfo)
          }
          _tmpReceipt_info = if (_tmp_9 == null) null else jsonTypeConverters.toReceiptInfo(_tmp_9)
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
          _result =
              Trip(_tmpMeters,_tmpEndDate,_tmpStartDate,_tmpFareInfo,_tmpFees,_tmpDiscounts,_tmpTrip_wait_intervals,_tmpEncoded_polyline_locations,_tmpServer_id,_tmpDirty,_tmpStripe_checkout_url,_tmpWas_guidance_used,_tmpIs_paid,_tmpPayment_method,_tmpStripe_account_checkout_sessions,_tmpIs_from_trip_estimate,_tmpReceipt_info,_tmpClient_id,_tmpInternal_note,_tmpStart_timestamp_tz,_tmpEnd_timestamp_tz)
        } else {
          // error throws IllegalStateException, which reaches the caller of getTrip; the finally
          // below still closes the statement.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'midanix.ridemeter.models.Trip'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same rows and order as getTripsFlow, but read once: a later write does not change the returned
   * list.
   */
  public override fun getTrips(): List<Trip> {
    val _sql: String = "Select * from trip_table ORDER BY start_date DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMeters: Int = getColumnIndexOrThrow(_stmt, "meters")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "end_date")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "start_date")
        val _columnIndexOfFareInfo: Int = getColumnIndexOrThrow(_stmt, "fare_info")
        val _columnIndexOfFees: Int = getColumnIndexOrThrow(_stmt, "fees")
        val _columnIndexOfDiscounts: Int = getColumnIndexOrThrow(_stmt, "discounts")
        val _columnIndexOfTripWaitIntervals: Int = getColumnIndexOrThrow(_stmt, "trip_wait_intervals")
        val _columnIndexOfEncodedPolylineLocations: Int = getColumnIndexOrThrow(_stmt, "encoded_polyline_locations")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "server_id")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfStripeCheckoutUrl: Int = getColumnIndexOrThrow(_stmt, "stripe_checkout_url")
        val _columnIndexOfWasGuidanceUsed: Int = getColumnIndexOrThrow(_stmt, "was_guidance_used")
        val _columnIndexOfPaid: Int = getColumnIndexOrThrow(_stmt, "is_paid")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfStripeAccountCheckoutSessions: Int = getColumnIndexOrThrow(_stmt, "stripe_account_checkout_sessions")
        val _columnIndexOfIsFromTripEstimate: Int = getColumnIndexOrThrow(_stmt, "is_from_trip_estimate")
        val _columnIndexOfReceiptInfo: Int = getColumnIndexOrThrow(_stmt, "receipt_info")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfInternalNote: Int = getColumnIndexOrThrow(_stmt, "internal_note")
        val _columnIndexOfStartTimestampTz: Int = getColumnIndexOrThrow(_stmt, "start_timestamp_tz")
        val _columnIndexOfEndTimestampTz: Int = getColumnIndexOrThrow(_stmt, "end_timestamp_tz")
        // Rows are appended in ORDER BY order, so index 0 holds the latest start_date.
        val _result: MutableList<Trip> = mutableListOf()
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
          _tmpFareInfo = if (_tmp == null) null else jsonTypeConverters.toFare(_tmp)
          val _tmpFees: List<Fee>
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfFees)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfFees)
          }
          // Because NULL text still yields a list here, callers of getTrips see non-null fees on
          // every Trip.
          _tmpFees = jsonTypeConverters.toFeeList(_tmp_1)
          val _tmpDiscounts: List<Discount>
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfDiscounts)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDiscounts)
          }
          _tmpDiscounts = jsonTypeConverters.toDiscountList(_tmp_2)
          val _tmpTrip_wait_intervals: List<WaitInterval>?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfTripWaitIntervals)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfTripWaitIntervals)
          }
          _tmpTrip_wait_intervals = if (_tmp_3 == null) null else jsonTypeConverters.toWaitList(_tmp_3)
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
          val _tmpWas_guidance_used: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfWasGuidanceUsed).toInt()
          _tmpWas_guidance_used = _tmp_5 != 0
          val _tmpIs_paid: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfPaid).toInt()
          _tmpIs_paid = _tmp_6 != 0
          val _tmpPayment_method: PaymentMethodType?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPayment_method = null
          } else {
            // An unrecognised name throws here too, and the exception reaches the caller of
            // getTrips instead of skipping the row.
            _tmpPayment_method = paymentMethodTypeFromString(_stmt.getText(_columnIndexOfPaymentMethod))
          }
          val _tmpStripe_account_checkout_sessions: StripeCheckoutSession?
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfStripeAccountCheckoutSessions)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfStripeAccountCheckoutSessions)
          }
          _tmpStripe_account_checkout_sessions = if (_tmp_7 == null) null else jsonTypeConverters.toStripeCheckoutSessionList(_tmp_7)
          val _tmpIs_from_trip_estimate: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfIsFromTripEstimate).toInt()
          _tmpIs_from_trip_estimate = _tmp_8 != 0
          val _tmpReceipt_info: ReceiptInfo?
          val _tmp_9: String?
          if (_stmt.isNull(_columnIndexOfReceiptInfo)) {
            _tmp_9 = null
          } else {
            _tmp_9 = _stmt.getText(_columnIndexOfReceiptInfo)
          }
          _tmpReceipt_info = if (_tmp_9 == null) null else jsonTypeConverters.toReceiptInfo(_tmp_9)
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
          _item =
              Trip(_tmpMeters,_tmpEndDate,_tmpStartDate,_tmpFareInfo,_tmpFees,_tmpDiscounts,_tmpTrip_wait_intervals,_tmpEncoded_polyline_locations,_tmpServer_id,_tmpDirty,_tmpStripe_checkout_url,_tmpWas_guidance_used,_tmpIs_paid,_tmpPayment_method,_tmpStripe_account_checkout_sessions,_tmpIs_from_trip_estimate,_tmpReceipt_info,_tmpClient_id,_tmpInternal_note,_tmpStart_timestamp_tz,_tmpEnd_timestamp_tz)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes a row when either condition holds. For example, dirty=0 with server_id NULL is
   * removed, and dirty=1 with server_id 42 is removed; only dirty=1 with server_id NULL stays.
   */
  public override fun deleteUploadedTrips(): Unit {
    // dirty is always stored as 0 or 1 by the insert adapter, so dirty = 0 matches exactly the
    // trips whose flag was false.
    val _sql: String = "DELETE FROM trip_table WHERE dirty = 0 OR server_id IS NOT NULL"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A DELETE returns no rows, so a single step runs it to completion; the number of rows
        // removed is not reported.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the table in one statement, whatever each row's dirty or server_id state. Collectors
   * of getTripsFlow then receive an empty list and collectors of getTripFlow receive null.
   */
  public override fun deleteAllTrips(): Unit {
    val _sql: String = "DELETE FROM trip_table"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The when is an expression over the enum, so adding a PaymentMethodType constant stops
   * compilation here until that constant gets a stored name.
   */
  private fun paymentMethodTypeToString(_value: PaymentMethodType): String = when(_value) {
    PaymentMethodType.TERMINAL -> "TERMINAL"

    PaymentMethodType.WEB_LINK -> "WEB_LINK"

    PaymentMethodType.CASH -> "CASH"

    PaymentMethodType.WEB_LINK_PREPAID -> "WEB_LINK_PREPAID"

    PaymentMethodType.UNKNOWN -> "UNKNOWN"
  }

  /**
   * Inverse of paymentMethodTypeToString. Matching is exact and case-sensitive, so "cash" or "
   * CASH" throws rather than mapping to CASH or UNKNOWN.
   */
  private fun paymentMethodTypeFromString(_value: String): PaymentMethodType = when(_value) {
    "TERMINAL" -> PaymentMethodType.TERMINAL

    "WEB_LINK" -> PaymentMethodType.WEB_LINK

    "CASH" -> PaymentMethodType.CASH

    "WEB_LINK_PREPAID" -> PaymentMethodType.WEB_LINK_PREPAID

    "UNKNOWN" -> PaymentMethodType.UNKNOWN

    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    /**
     * Lists no converter classes for the database to supply, since this class builds its
     * JsonTypeConverters in its own field.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
