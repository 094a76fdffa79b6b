/*
 * Stores and reads ScheduledRide rows in a Room database on behalf of ScheduledRidesDao. Writes go
 * through an INSERT OR REPLACE adapter that binds the entity's fields to fourteen parameters.
 * Reads run SELECT * inside a Flow that re-runs whenever the ScheduledRide table changes. Nested
 * objects and status values are held as text columns, and one JsonTypeConverters instance turns
 * them into text when binding and back into objects when reading. replaceAllScheduledRides runs
 * the interface's own body inside a single transaction, so its steps commit or roll back together.
 */
package midanix.ridemeter.sql

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.PrePaymentStatus
import midanix.ridemeter.models.Profile
import midanix.ridemeter.models.RideStatus
import midanix.ridemeter.models.RiderTableRow
import midanix.ridemeter.models.ScheduledRide
import midanix.ridemeter.models.TripPreview

@Suppress(
    "UNCHECKED_CAST",
    "RedundantVisibilityModifier",
    "LocalVariableName",
    "RedundantUnitExpression",
    "UNUSED_VARIABLE",
    "UNUSED_ANONYMOUS_PARAMETER",
    "REDUNDANT_PROJECTION",
    "DEPRECATION",
)
/**
 * Every DAO method opens its connection from the RoomDatabase passed in here, through Room's
 * performSuspending, performInTransactionSuspending or createFlow helpers.
 */
public class ScheduledRidesDao_ScheduledRidesDatabase_Impl(
  __db: RoomDatabase,
) : ScheduledRidesDao {
  private val __db: RoomDatabase

  /**
   * A single converter instance serves both adapters and the reader. Each fromX call on the write
   * path must have a matching toX call on the read path that reverses it, or a ride read back will
   * differ from the one stored.
   */
  private val __jsonTypeConverters: JsonTypeConverters = JsonTypeConverters()

  /**
   * Runs the INSERT OR REPLACE statement. Both insert methods use it, with one entity or with a
   * list.
   */
  private val __insertAdapterOfScheduledRide: EntityInsertAdapter<ScheduledRide>

  /**
   * Binds fifteen parameters: fourteen column values, then the id again for the WHERE clause.
   */
  private val __updateAdapterOfScheduledRide: EntityDeleteOrUpdateAdapter<ScheduledRide>
  init {
    this.__db = __db
    this.__insertAdapterOfScheduledRide = object : EntityInsertAdapter<ScheduledRide>() {
      // OR REPLACE means a row that breaks a unique or primary key constraint deletes the stored
      // row and inserts the new one. Saving a ride whose key already exists therefore overwrites
      // it instead of throwing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `ScheduledRide` (`id`,`fleet_id`,`rider_id`,`preferred_driver_id`,`assigned_driver_id`,`trip_preview_id`,`fleet_engine_trip_id`,`notes`,`status`,`pre_payment_status`,`trip_preview`,`rider`,`preferred_driver`,`assigned_driver`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes 1 to 14 follow the column list in createQuery. Moving a column in one
      // place but not the other writes values into the wrong columns without any error.
      protected override fun bind(statement: SQLiteStatement, entity: ScheduledRide) {
        // id, fleet_id and rider_id are non-null Strings on the entity, so they are bound directly
        // with no null branch.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.fleet_id)
        statement.bindText(3, entity.rider_id)
        // bindText only takes a non-null String, so each nullable field has to be sent to bindNull
        // when it is null.
        val _tmpPreferred_driver_id: String? = entity.preferred_driver_id
        if (_tmpPreferred_driver_id == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPreferred_driver_id)
        }
        val _tmpAssigned_driver_id: String? = entity.assigned_driver_id
        if (_tmpAssigned_driver_id == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAssigned_driver_id)
        }
        val _tmpTrip_preview_id: String? = entity.trip_preview_id
        if (_tmpTrip_preview_id == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTrip_preview_id)
        }
        val _tmpFleet_engine_trip_id: String? = entity.fleet_engine_trip_id
        if (_tmpFleet_engine_trip_id == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpFleet_engine_trip_id)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpNotes)
        }
        // Status is always written. fromRideStatus returns a String here, so no NULL can reach
        // column 9.
        statement.bindText(9, __jsonTypeConverters.fromRideStatus(entity.status))
        val _tmpPre_payment_status: PrePaymentStatus? = entity.pre_payment_status
        // The converter gets the nullable status and may itself return null. Either way, a null
        // result stores SQL NULL in column 10.
        val _tmp: String? = __jsonTypeConverters.fromPrePaymentStatus(_tmpPre_payment_status)
        if (_tmp == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmp)
        }
        val _tmpTrip_preview: TripPreview? = entity.trip_preview
        // Trip preview, rider and both driver profiles are turned into text by the converter. A
        // null object, or a null converter result, leaves the column NULL.
        val _tmp_1: String? = __jsonTypeConverters.fromNullableTripPreview(_tmpTrip_preview)
        if (_tmp_1 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmp_1)
        }
        val _tmpRider: RiderTableRow? = entity.rider
        val _tmp_2: String? = __jsonTypeConverters.fromNullableRiderTableRow(_tmpRider)
        if (_tmp_2 == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmp_2)
        }
        val _tmpPreferred_driver: Profile? = entity.preferred_driver
        val _tmp_3: String? = __jsonTypeConverters.fromNullableProfile(_tmpPreferred_driver)
        if (_tmp_3 == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmp_3)
        }
        val _tmpAssigned_driver: Profile? = entity.assigned_driver
        val _tmp_4: String? = __jsonTypeConverters.fromNullableProfile(_tmpAssigned_driver)
        if (_tmp_4 == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmp_4)
        }
      }
    }
    this.__updateAdapterOfScheduledRide = object : EntityDeleteOrUpdateAdapter<ScheduledRide>() {
      // UPDATE OR ABORT stops the statement on a constraint violation and undoes its changes.
      // WHERE `id` = ? picks the stored row by its id.
      protected override fun createQuery(): String = "UPDATE OR ABORT `ScheduledRide` SET `id` = ?,`fleet_id` = ?,`rider_id` = ?,`preferred_driver_id` = ?,`assigned_driver_id` = ?,`trip_preview_id` = ?,`fleet_engine_trip_id` = ?,`notes` = ?,`status` = ?,`pre_payment_status` = ?,`trip_preview` = ?,`rider` = ?,`preferred_driver` = ?,`assigned_driver` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ScheduledRide) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.fleet_id)
        statement.bindText(3, entity.rider_id)
        val _tmpPreferred_driver_id: String? = entity.preferred_driver_id
        if (_tmpPreferred_driver_id == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPreferred_driver_id)
        }
        val _tmpAssigned_driver_id: String? = entity.assigned_driver_id
        if (_tmpAssigned_driver_id == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAssigned_driver_id)
        }
        val _tmpTrip_preview_id: String? = entity.trip_preview_id
        if (_tmpTrip_preview_id == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTrip_preview_id)
        }
        val _tmpFleet_engine_trip_id: String? = entity.fleet_engine_trip_id
        if (_tmpFleet_engine_trip_id == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpFleet_engine_trip_id)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpNotes)
        }
        statement.bindText(9, __jsonTypeConverters.fromRideStatus(entity.status))
        val _tmpPre_payment_status: PrePaymentStatus? = entity.pre_payment_status
        val _tmp: String? = __jsonTypeConverters.fromPrePaymentStatus(_tmpPre_payment_status)
        if (_tmp == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmp)
        }
        val _tmpTrip_preview: TripPreview? = entity.trip_preview
        val _tmp_1: String? = __jsonTypeConverters.fromNullableTripPreview(_tmpTrip_preview)
        if (_tmp_1 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmp_1)
        }
        val _tmpRider: RiderTableRow? = entity.rider
        val _tmp_2: String? = __jsonTypeConverters.fromNullableRiderTableRow(_tmpRider)
        if (_tmp_2 == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmp_2)
        }
        val _tmpPreferred_driver: Profile? = entity.preferred_driver
        val _tmp_3: String? = __jsonTypeConverters.fromNullableProfile(_tmpPreferred_driver)
        if (_tmp_3 == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmp_3)
        }
        val _tmpAssigned_driver: Profile? = entity.assigned_driver
        val _tmp_4: String? = __jsonTypeConverters.fromNullableProfile(_tmpAssigned_driver)
        if (_tmp_4 == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmp_4)
        }
        // Parameter 15 is the WHERE key. It takes the same entity.id as parameter 1, so the row
        // keeps its id while every other column is rewritten.
        statement.bindText(15, entity.id)
      }
    }
  }

  /**
   * The arguments false and true ask for a writable connection inside a transaction, so the single
   * insert commits as one unit.
   */
  public override suspend fun insertScheduledRide(ride: ScheduledRide): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScheduledRide.insert(_connection, ride)
  }

  /**
   * The whole list is inserted in one transaction. If any row fails, the rows before it roll back
   * too. An empty list writes nothing.
   */
  public override suspend fun insertScheduledRides(rides: List<ScheduledRide>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScheduledRide.insert(_connection, rides)
  }

  /**
   * The default body in ScheduledRidesDao runs inside performInTransactionSuspending. Readers of
   * the table never see a state partway through its steps, and a thrown exception rolls all of
   * them back.
   */
  public override suspend fun replaceAllScheduledRides(rides: List<ScheduledRide>): Unit = performInTransactionSuspending(__db) { super@ScheduledRidesDao_ScheduledRidesDatabase_Impl.replaceAllScheduledRides(rides) }

  /**
   * createFlow watches the ScheduledRide table and re-runs the query each time it is changed.
   * Every run emits the complete list of rides. When the table has no rows, the list is empty.
   */
  public override fun getScheduledRidesFlow(): Flow<List<ScheduledRide>> {
    val _sql: String = "SELECT * FROM ScheduledRide"
    return createFlow(__db, false, arrayOf("ScheduledRide")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name on each run, so the column order of SELECT * does
        // not matter. getColumnIndexOrThrow throws if a named column is absent.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFleetId: Int = getColumnIndexOrThrow(_stmt, "fleet_id")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "rider_id")
        val _columnIndexOfPreferredDriverId: Int = getColumnIndexOrThrow(_stmt, "preferred_driver_id")
        val _columnIndexOfAssignedDriverId: Int = getColumnIndexOrThrow(_stmt, "assigned_driver_id")
        val _columnIndexOfTripPreviewId: Int = getColumnIndexOrThrow(_stmt, "trip_preview_id")
        val _columnIndexOfFleetEngineTripId: Int = getColumnIndexOrThrow(_stmt, "fleet_engine_trip_id")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPrePaymentStatus: Int = getColumnIndexOrThrow(_stmt, "pre_payment_status")
        val _columnIndexOfTripPreview: Int = getColumnIndexOrThrow(_stmt, "trip_preview")
        val _columnIndexOfRider: Int = getColumnIndexOrThrow(_stmt, "rider")
        val _columnIndexOfPreferredDriver: Int = getColumnIndexOrThrow(_stmt, "preferred_driver")
        val _columnIndexOfAssignedDriver: Int = getColumnIndexOrThrow(_stmt, "assigned_driver")
        val _result: MutableList<ScheduledRide> = mutableListOf()
        // step() moves to the next row and returns false once no rows remain. Each pass builds one
        // ScheduledRide.
        while (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFleet_id: String
          _tmpFleet_id = _stmt.getText(_columnIndexOfFleetId)
          val _tmpRider_id: String
          _tmpRider_id = _stmt.getText(_columnIndexOfRiderId)
          // getText returns a non-null String, so every nullable column is checked with isNull
          // before it is read.
          val _tmpPreferred_driver_id: String?
          if (_stmt.isNull(_columnIndexOfPreferredDriverId)) {
            _tmpPreferred_driver_id = null
          } else {
            _tmpPreferred_driver_id = _stmt.getText(_columnIndexOfPreferredDriverId)
          }
          val _tmpAssigned_driver_id: String?
          if (_stmt.isNull(_columnIndexOfAssignedDriverId)) {
            _tmpAssigned_driver_id = null
          } else {
            _tmpAssigned_driver_id = _stmt.getText(_columnIndexOfAssignedDriverId)
          }
          val _tmpTrip_preview_id: String?
          if (_stmt.isNull(_columnIndexOfTripPreviewId)) {
            _tmpTrip_preview_id = null
          } else {
            _tmpTrip_preview_id = _stmt.getText(_columnIndexOfTripPreviewId)
          }
          val _tmpFleet_engine_trip_id: String?
          if (_stmt.isNull(_columnIndexOfFleetEngineTripId)) {
            _tmpFleet_engine_trip_id = null
          } else {
            _tmpFleet_engine_trip_id = _stmt.getText(_columnIndexOfFleetEngineTripId)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpStatus: RideStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          // toRideStatus reverses fromRideStatus from the bind step. A stored status text must
          // therefore be one the converter can read back.
          _tmpStatus = __jsonTypeConverters.toRideStatus(_tmp)
          val _tmpPre_payment_status: PrePaymentStatus?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfPrePaymentStatus)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfPrePaymentStatus)
          }
          // The converter also receives null when the column is NULL, and it alone decides the
          // resulting PrePaymentStatus. The nested-object columns below follow the same pattern.
          _tmpPre_payment_status = __jsonTypeConverters.toPrePaymentStatus(_tmp_1)
          val _tmpTrip_preview: TripPreview?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfTripPreview)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfTripPreview)
          }
          _tmpTrip_preview = __jsonTypeConverters.toNullableTripPreview(_tmp_2)
          val _tmpRider_1: RiderTableRow?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfRider)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfRider)
          }
          _tmpRider_1 = __jsonTypeConverters.toNullableRiderTableRow(_tmp_3)
          val _tmpPreferred_driver_1: Profile?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfPreferredDriver)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfPreferredDriver)
          }
          _tmpPreferred_driver_1 = __jsonTypeConverters.toNullableProfile(_tmp_4)
          val _tmpAssigned_driver_1: Profile?
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfAssignedDriver)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfAssignedDriver)
          }
          _tmpAssigned_driver_1 = __jsonTypeConverters.toNullableProfile(_tmp_5)
          // The constructor arguments are named, so their order here does not have to match the
          // column order.
          _result.add(ScheduledRide(id = _tmpId, fleet_id = _tmpFleet_id, rider_id = _tmpRider_id,
              preferred_driver_id = _tmpPreferred_driver_id,
              assigned_driver_id = _tmpAssigned_driver_id, trip_preview_id = _tmpTrip_preview_id,
              fleet_engine_trip_id = _tmpFleet_engine_trip_id, notes = _tmpNotes, status =
              _tmpStatus, pre_payment_status = _tmpPre_payment_status, trip_preview =
              _tmpTrip_preview, rider = _tmpRider_1, preferred_driver = _tmpPreferred_driver_1,
              assigned_driver = _tmpAssigned_driver_1))
        }
        // _result is the last expression of the try block, so it becomes the value emitted by this
        // run of the Flow. The finally block closes the statement even if a converter throws
        // partway through the rows.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A write transaction deletes every row with one step() of the DELETE. The change to the table
   * makes getScheduledRidesFlow run again, and it then emits an empty list.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM ScheduledRide"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No converter has to be supplied through the database builder, because the JsonTypeConverters
     * used here is created directly in this class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
