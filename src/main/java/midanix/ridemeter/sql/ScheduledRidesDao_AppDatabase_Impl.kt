/*
 * Implements ScheduledRidesDao over a RoomDatabase and keeps ScheduledRide objects in the
 * ScheduledRide table. Writes go through a statement adapter built once in init, which binds
 * fourteen columns in a fixed order. Status, pre-payment status and the nested trip preview, rider
 * and driver objects are turned into text by one shared JsonTypeConverters instance. Reads go
 * through getScheduledRidesFlow, which runs SELECT * again whenever the table changes and rebuilds
 * each row through the same converters. replaceAllScheduledRides runs the interface's default body
 * inside one transaction, and deleteAll empties the table.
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
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "DEPRECATION",
  "REDUNDANT_NULLABLE",
  "REMOVAL"
)
/**
 * The RoomDatabase passed in is kept in __db and is the database every write, transaction and flow
 * in this class runs against.
 */
public class ScheduledRidesDao_AppDatabase_Impl(
  __db: RoomDatabase,
) : ScheduledRidesDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfScheduledRide: EntityInsertAdapter<ScheduledRide>

  private val __updateAdapterOfScheduledRide: EntityDeleteOrUpdateAdapter<ScheduledRide>

  /**
   * One converter instance is used both for binding values on insert and for reading rows back, so
   * text written by a from* method is later read by the matching to* method of the same object.
   */
  private val __jsonTypeConverters: JsonTypeConverters = JsonTypeConverters()

  init {
    this.__db = __db
    this.__insertAdapterOfScheduledRide =
        object : EntityInsertAdapter<ScheduledRide>() {
          // With INSERT OR REPLACE, a new row that collides with a stored row on a uniqueness
          // constraint replaces that row instead of failing, so inserting a ride that is already
          // stored overwrites it.
          protected override fun createQuery(): String =
              "INSERT OR REPLACE INTO `ScheduledRide` (`id`,`fleet_id`,`rider_id`,`preferred_driver_id`,`assigned_driver_id`,`trip_preview_id`,`fleet_engine_trip_id`,`notes`,`status`,`pre_payment_status`,`trip_preview`,`rider`,`preferred_driver`,`assigned_driver`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

          // Parameter indexes must follow the column list in createQuery: 1 is id, 2 fleet_id, 3
          // rider_id, and so on up to 14 for assigned_driver. Reordering either side silently
          // writes values into the wrong columns. The first three are bound with bindText without
          // a null check, so these model fields are non-null.
          protected override fun bind(statement: SQLiteStatement, entity: ScheduledRide) {
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.fleet_id)
            statement.bindText(3, entity.rider_id)
            // Nullable string fields need an explicit bindNull branch because bindText only
            // accepts a non-null String. For example, a ride with no preferred driver stores SQL
            // NULL in column 4.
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
            // Status is required, so its converted text is bound directly with no null branch.
            statement.bindText(9, __jsonTypeConverters.fromRideStatus(entity.status))
            val _tmpPre_payment_status: PrePaymentStatus? = entity.pre_payment_status
            // The pre-payment converter accepts a nullable value and may itself return null, and
            // only the converter's result decides whether column 10 is NULL.
            val _tmp: String? = __jsonTypeConverters.fromPrePaymentStatus(_tmpPre_payment_status)
            if (_tmp == null) {
              statement.bindNull(10)
            } else {
              statement.bindText(10, _tmp)
            }
            val _tmpTrip_preview: TripPreview? = entity.trip_preview
            // The nested trip preview is stored as a single text column produced by the converter.
            // A null converter result becomes SQL NULL.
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
            // Preferred and assigned drivers share one Profile converter, so both columns 13 and
            // 14 hold text in the same format.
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
    this.__updateAdapterOfScheduledRide =
        object : EntityDeleteOrUpdateAdapter<ScheduledRide>() {
          protected override fun createQuery(): String =
              "UPDATE OR ABORT `ScheduledRide` SET `id` = ?,`fleet_id` = ?,`rider_id` = ?,`preferred_driver_id` = ?,`assigned_driver_id` = ?,`trip_preview_id` = ?,`fleet_engine_trip_id` = ?,`notes` = ?,`status` = ?,`pre_payment_status` = ?,`trip_preview` = ?,`rider` = ?,`preferred_driver` = ?,`assigned_driver` = ? WHERE `id` = ?"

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
            statement.bindText(15, entity.id)
          }
        }
  }

  /**
   * The insert runs on a writable connection inside a transaction, because the second and third
   * arguments mark the work as not read-only and transactional. A replaced row therefore never
   * appears half-written.
   */
  public override suspend fun insertScheduledRide(ride: ScheduledRide): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScheduledRide.insert(_connection, ride)
  }

  /**
   * Every ride in the list goes through the same prepared insert inside one transaction. If any
   * element fails, the whole batch rolls back, and an empty list writes nothing.
   */
  public override suspend fun insertScheduledRides(rides: List<ScheduledRide>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScheduledRide.insert(_connection, rides)
  }

  public override suspend fun replaceAllScheduledRides(rides: List<ScheduledRide>): Unit {
    // Runs the interface's default implementation inside a single transaction
    performInTransactionSuspending(__db) {
      // Whatever deletes and inserts the default body performs commit together. If it throws
      // partway, the transaction rolls back and the table keeps its previous contents.
      super@ScheduledRidesDao_AppDatabase_Impl.replaceAllScheduledRides(rides)
    }
  }

  public override fun getScheduledRidesFlow(): Flow<List<ScheduledRide>> {
    val _sql: String = "SELECT * FROM ScheduledRide"
    // The flow runs the query on a connection that is not in a transaction and watches the
    // ScheduledRide table. Each collector gets the current list first, then a fresh list after
    // each committed change to that table.
    return createFlow(__db, false, arrayOf("ScheduledRide")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per query, so the row loop does not depend
        // on the column order of SELECT *. A column missing from the table makes
        // getColumnIndexOrThrow throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFleetId: Int = getColumnIndexOrThrow(_stmt, "fleet_id")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "rider_id")
        val _columnIndexOfPreferredDriverId: Int = getColumnIndexOrThrow(_stmt,
            "preferred_driver_id")
        val _columnIndexOfAssignedDriverId: Int = getColumnIndexOrThrow(_stmt,
            "assigned_driver_id")
        val _columnIndexOfTripPreviewId: Int = getColumnIndexOrThrow(_stmt, "trip_preview_id")
        val _columnIndexOfFleetEngineTripId: Int = getColumnIndexOrThrow(_stmt,
            "fleet_engine_trip_id")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPrePaymentStatus: Int = getColumnIndexOrThrow(_stmt,
            "pre_payment_status")
        val _columnIndexOfTripPreview: Int = getColumnIndexOrThrow(_stmt, "trip_preview")
        val _columnIndexOfRider: Int = getColumnIndexOrThrow(_stmt, "rider")
        val _columnIndexOfPreferredDriver: Int = getColumnIndexOrThrow(_stmt, "preferred_driver")
        val _columnIndexOfAssignedDriver: Int = getColumnIndexOrThrow(_stmt, "assigned_driver")
        // If the table is empty, the loop never runs and the flow emits an empty list.
        val _result: MutableList<ScheduledRide> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScheduledRide
          val _tmpId: String
          // The id, fleet_id and rider_id columns are read with getText with no isNull check,
          // which matches their non-null binding on insert.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFleet_id: String
          _tmpFleet_id = _stmt.getText(_columnIndexOfFleetId)
          val _tmpRider_id: String
          _tmpRider_id = _stmt.getText(_columnIndexOfRiderId)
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
          // Status text is always handed to toRideStatus, which decides how each stored string
          // maps back to a RideStatus.
          _tmpStatus = __jsonTypeConverters.toRideStatus(_tmp)
          val _tmpPre_payment_status: PrePaymentStatus?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfPrePaymentStatus)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfPrePaymentStatus)
          }
          // A NULL column reaches the converter as null. Whatever toPrePaymentStatus returns for
          // null, including a non-null default, becomes the field value.
          _tmpPre_payment_status = __jsonTypeConverters.toPrePaymentStatus(_tmp_1)
          val _tmpTrip_preview: TripPreview?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfTripPreview)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfTripPreview)
          }
          // The nested object columns follow the same pattern: read the text or null, then let the
          // matching to* converter rebuild the object.
          _tmpTrip_preview = __jsonTypeConverters.toNullableTripPreview(_tmp_2)
          val _tmpRider: RiderTableRow?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfRider)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfRider)
          }
          _tmpRider = __jsonTypeConverters.toNullableRiderTableRow(_tmp_3)
          val _tmpPreferred_driver: Profile?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfPreferredDriver)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfPreferredDriver)
          }
          _tmpPreferred_driver = __jsonTypeConverters.toNullableProfile(_tmp_4)
          val _tmpAssigned_driver: Profile?
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfAssignedDriver)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfAssignedDriver)
          }
          _tmpAssigned_driver = __jsonTypeConverters.toNullableProfile(_tmp_5)
          // The arguments are positional, so their order must match ScheduledRide's constructor
          // parameters. Adding or moving a field requires changing this call, the insert column
          // list and the bind indexes together.
          _item =
              ScheduledRide(_tmpId,_tmpFleet_id,_tmpRider_id,_tmpPreferred_driver_id,_tmpAssigned_driver_id,_tmpTrip_preview_id,_tmpFleet_engine_trip_id,_tmpNotes,_tmpStatus,_tmpPre_payment_status,_tmpTrip_preview,_tmpRider,_tmpPreferred_driver,_tmpAssigned_driver)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a converter or column
        // lookup throws during mapping.
        _stmt.close()
      }
    }
  }

  /**
   * A single DELETE runs on a writable connection in a transaction. Observers of
   * getScheduledRidesFlow then receive an empty list.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM ScheduledRide"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // One step executes the DELETE; its boolean result is not needed because the statement
      // returns no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because JsonTypeConverters is created directly in this class rather than
     * supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
