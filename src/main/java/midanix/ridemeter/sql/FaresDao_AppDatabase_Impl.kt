/*
 * Stores fares in one SQLite table and turns rows back into Fare objects. The insert adapter built
 * in init writes each Fare as one row and encodes the fee list and distance tiers as JSON text
 * through the JsonTypeConverters instance. The three queries share __readFareList, which decodes
 * those columns with the same instance, so both directions must agree on column names and
 * encodings. Writes and getFares go through performBlocking, while the two Flows go through
 * createFlow, and every query sorts by minimum_fare ascending.
 */
package midanix.ridemeter.sql

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.DistanceTier
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.FeeLineItem

/**
 * Room DAO for `custom_fare_table` in the AppDatabase. Writes run in a transaction, getFares blocks
 * the calling thread, and the Flow reads re-run whenever `custom_fare_table` changes. Custom fares
 * (isFromFleet = 0) and fleet fares (isFromFleet = 1) are read through separate queries.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FaresDao_AppDatabase_Impl(
  __db: RoomDatabase,
) : FaresDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for single and list inserts. Its INSERT OR REPLACE means that on
   * a uniqueness conflict SQLite drops the old row and writes the new one, so inserting a fare
   * with a conflicting key overwrites the stored fare instead of failing.
   */
  private val __insertAdapterOfFare: EntityInsertAdapter<Fare>

  /**
   * Shared by the insert binder and __readFareList, so the JSON written to fees and distanceTiers
   * is decoded by the matching functions of the same instance.
   */
  private val __jsonTypeConverters: JsonTypeConverters = JsonTypeConverters()
  init {
    this.__db = __db
    this.__insertAdapterOfFare = object : EntityInsertAdapter<Fare>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `custom_fare_table` (`base`,`minute_rate`,`safe_ride_fee`,`minimum_fare`,`cancellation_fee`,`metric`,`display_name`,`mile_rate`,`distanceRounding`,`taxRate`,`minimumFareEnabled`,`isFromFleet`,`fleet_id`,`profileId`,`currencyCode`,`fees`,`distanceTiers`,`_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter numbers follow the column list in createQuery, so moving a column there without
      // moving its bind shifts every later value into the wrong column. Float fields are widened
      // to double for binding and narrowed back with toFloat on read, so a value such as 2.5f
      // survives the round trip.
      protected override fun bind(statement: SQLiteStatement, entity: Fare) {
        statement.bindDouble(1, entity.base.toDouble())
        statement.bindDouble(2, entity.minuteRate.toDouble())
        statement.bindDouble(3, entity.safeRideFee.toDouble())
        statement.bindDouble(4, entity.minimumFare.toDouble())
        val _tmpCancellationFee: Float? = entity.cancellationFee
        if (_tmpCancellationFee == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpCancellationFee.toDouble())
        }
        // Booleans are stored as 1 or 0, and the reader treats any non-zero value as true, so a
        // stored 2 also reads back as true.
        val _tmp: Int = if (entity.metric) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmpDisplayName: String? = entity.displayName
        if (_tmpDisplayName == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpDisplayName)
        }
        // distanceRate is written to the mile_rate column, and __readFareList reads it back from
        // that same column name.
        statement.bindDouble(8, entity.distanceRate.toDouble())
        val _tmpDistanceRounding: Float? = entity.distanceRounding
        if (_tmpDistanceRounding == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpDistanceRounding.toDouble())
        }
        statement.bindDouble(10, entity.taxRate.toDouble())
        val _tmp_1: Int = if (entity.minimumFareEnabled) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isFromFleet) 1 else 0
        statement.bindLong(12, _tmp_2.toLong())
        val _tmpFleet_id: String? = entity.fleet_id
        if (_tmpFleet_id == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpFleet_id)
        }
        val _tmpProfileId: String? = entity.profileId
        if (_tmpProfileId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpProfileId)
        }
        val _tmpCurrencyCode: String? = entity.currencyCode
        if (_tmpCurrencyCode == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpCurrencyCode)
        }
        // A null fee list is stored as SQL NULL rather than as JSON text, and it reads back as
        // null.
        val _tmpFees: String? = entity.fees?.let { __jsonTypeConverters.fromFeeLineItemList(it) }
        if (_tmpFees == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpFees)
        }
        // distanceTiers is always bound as the converter's text and is never bound as NULL here.
        statement.bindText(17, __jsonTypeConverters.fromDistanceTierList(entity.distanceTiers))
        statement.bindText(18, entity.id)
      }
    }
  }

  /**
   * Blocks the calling thread until the single insert has run in its write transaction.
   */
  public override fun insertFare(fare: Fare): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfFare.insert(_connection, fare)
  }

  /**
   * The whole list is inserted in one transaction, so if any row throws, the exception propagates
   * and none of the list is kept. An empty list writes nothing.
   */
  public override fun insertFares(fares: List<Fare>): Unit = performBlocking(__db, false, true) {
      _connection ->
    __insertAdapterOfFare.insert(_connection, fares)
  }

  /**
   * The flags open a read-only connection outside a transaction. The call returns a one-time
   * snapshot of custom fares only.
   */
  public override fun getFares(): List<Fare> = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM custom_fare_table WHERE isFromFleet = 0 ORDER BY minimum_fare"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // The finally block closes the prepared statement even when reading throws, for example when
    // getColumnIndexOrThrow finds a column missing.
    try {
      __readFareList(_stmt)
    } finally {
      _stmt.close()
    }
  }

  public override fun getFareFlow(): Flow<List<Fare>> {
    val _sql: String = "SELECT * FROM custom_fare_table WHERE isFromFleet = 0 ORDER BY minimum_fare"
    return createFlow(__db, false, arrayOf("custom_fare_table")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readFareList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getFleetFareFlow(): Flow<List<Fare>> {
    val _sql: String = "SELECT * FROM custom_fare_table WHERE isFromFleet = 1 ORDER BY minimum_fare"
    return createFlow(__db, false, arrayOf("custom_fare_table")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readFareList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only rows with isFromFleet = 1 are removed, so custom fares survive. step runs the DELETE
   * once, and it changes nothing when no fleet rows exist.
   */
  public override fun deleteFleetFares(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM custom_fare_table WHERE isFromFleet = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears custom and fleet fares alike.
   */
  public override fun deleteAllFares(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM custom_fare_table"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reads every row of a `SELECT *` on custom_fare_table; columns are looked up by name.
   */
  private fun __readFareList(_stmt: SQLiteStatement): List<Fare> {
    // Indexes are resolved once before the loop and reused for every row. Any expected column
    // missing from the result throws before a single row is read.
    val _columnIndexOfBase: Int = getColumnIndexOrThrow(_stmt, "base")
    val _columnIndexOfMinuteRate: Int = getColumnIndexOrThrow(_stmt, "minute_rate")
    val _columnIndexOfSafeRideFee: Int = getColumnIndexOrThrow(_stmt, "safe_ride_fee")
    val _columnIndexOfMinimumFare: Int = getColumnIndexOrThrow(_stmt, "minimum_fare")
    val _columnIndexOfCancellationFee: Int = getColumnIndexOrThrow(_stmt, "cancellation_fee")
    val _columnIndexOfMetric: Int = getColumnIndexOrThrow(_stmt, "metric")
    val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
    val _columnIndexOfDistanceRate: Int = getColumnIndexOrThrow(_stmt, "mile_rate")
    val _columnIndexOfDistanceRounding: Int = getColumnIndexOrThrow(_stmt, "distanceRounding")
    val _columnIndexOfTaxRate: Int = getColumnIndexOrThrow(_stmt, "taxRate")
    val _columnIndexOfMinimumFareEnabled: Int = getColumnIndexOrThrow(_stmt, "minimumFareEnabled")
    val _columnIndexOfIsFromFleet: Int = getColumnIndexOrThrow(_stmt, "isFromFleet")
    val _columnIndexOfFleetId: Int = getColumnIndexOrThrow(_stmt, "fleet_id")
    val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
    val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currencyCode")
    val _columnIndexOfFees: Int = getColumnIndexOrThrow(_stmt, "fees")
    val _columnIndexOfDistanceTiers: Int = getColumnIndexOrThrow(_stmt, "distanceTiers")
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
    val _result: MutableList<Fare> = mutableListOf()
    // Each step moves to the next row and returns false after the last one, so an empty table
    // yields an empty list, not null.
    while (_stmt.step()) {
      // Nullable columns are checked with isNull first, so a NULL comes back as null instead of a
      // number.
      val _tmpCancellationFee: Float? = if (_stmt.isNull(_columnIndexOfCancellationFee)) null else
          _stmt.getDouble(_columnIndexOfCancellationFee).toFloat()
      val _tmpDisplayName: String? = if (_stmt.isNull(_columnIndexOfDisplayName)) null else
          _stmt.getText(_columnIndexOfDisplayName)
      val _tmpDistanceRounding: Float? = if (_stmt.isNull(_columnIndexOfDistanceRounding)) null else
          _stmt.getDouble(_columnIndexOfDistanceRounding).toFloat()
      val _tmpFleet_id: String? = if (_stmt.isNull(_columnIndexOfFleetId)) null else
          _stmt.getText(_columnIndexOfFleetId)
      val _tmpProfileId: String? = if (_stmt.isNull(_columnIndexOfProfileId)) null else
          _stmt.getText(_columnIndexOfProfileId)
      val _tmpCurrencyCode: String? = if (_stmt.isNull(_columnIndexOfCurrencyCode)) null else
          _stmt.getText(_columnIndexOfCurrencyCode)
      val _tmpFees: List<FeeLineItem>? = if (_stmt.isNull(_columnIndexOfFees)) null else
          __jsonTypeConverters.toFeeLineItemList(_stmt.getText(_columnIndexOfFees))
      // The reader accepts a NULL distanceTiers column and passes null to Fare, even though the
      // binder always writes text.
      val _tmpDistanceTiers: List<DistanceTier>? = if (_stmt.isNull(_columnIndexOfDistanceTiers)) null else
          __jsonTypeConverters.toDistanceTierList(_stmt.getText(_columnIndexOfDistanceTiers))
      val _item: Fare = Fare(
          base = _stmt.getDouble(_columnIndexOfBase).toFloat(),
          minuteRate = _stmt.getDouble(_columnIndexOfMinuteRate).toFloat(),
          safeRideFee = _stmt.getDouble(_columnIndexOfSafeRideFee).toFloat(),
          minimumFare = _stmt.getDouble(_columnIndexOfMinimumFare).toFloat(),
          cancellationFee = _tmpCancellationFee,
          metric = _stmt.getLong(_columnIndexOfMetric).toInt() != 0,
          displayName = _tmpDisplayName,
          distanceRate = _stmt.getDouble(_columnIndexOfDistanceRate).toFloat(),
          distanceRounding = _tmpDistanceRounding,
          taxRate = _stmt.getDouble(_columnIndexOfTaxRate).toFloat(),
          minimumFareEnabled = _stmt.getLong(_columnIndexOfMinimumFareEnabled).toInt() != 0,
          isFromFleet = _stmt.getLong(_columnIndexOfIsFromFleet).toInt() != 0,
          fleet_id = _tmpFleet_id,
          profileId = _tmpProfileId,
          currencyCode = _tmpCurrencyCode,
          fees = _tmpFees,
          distanceTiers = _tmpDistanceTiers,
          id = _stmt.getText(_columnIndexOfId))
      // Rows are added in query order, which keeps the minimum_fare ordering from the SQL.
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * The companion lists no converter classes for the database to provide, because this DAO
     * creates its own JsonTypeConverters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
