/*
 * Reads and writes Dispatch rows in a single SQL table named Dispatch. Writes go through three
 * adapter objects built once in init, which bind each of the 17 entity fields to numbered
 * placeholders. Along the way, booleans become 1 or 0, null fields become SQL NULL, and location
 * and status values become text through one shared JsonTypeConverters instance. Reads return Flows
 * that prepare a SELECT, map each row back into a Dispatch with the inverse conversions, and close
 * the statement; each flow runs again whenever the Dispatch table changes. Suspending writes run
 * inside a database transaction, and the column names in the SQL strings, readers and bind order
 * must all stay in step.
 */
package midanix.ridemeter.sql

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchLocation
import midanix.ridemeter.models.DispatchStatus

/**
 * Implements DispatchDao on the RoomDatabase given to the constructor. Each call gets a connection
 * from that database. The query blocks open and close their statement within every run, so no
 * statement stays open between calls.
 */
@Suppress("UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName", "RedundantVisibilityModifier")
public class DispatchDao_DispatchDatabase_Impl(
  __db: RoomDatabase,
) : DispatchDao {
  /**
   * Database that every method draws its connections from; performSuspending and createFlow both
   * take it as their first argument.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance shared by both write adapters and all three readers. Each to/from pair
   * for DispatchLocation and DispatchStatus must undo the other, or a row written by insert would
   * read back as a different value.
   */
  private val __jsonTypeConverters: JsonTypeConverters = JsonTypeConverters()

  /**
   * Insert adapter; its SQL comes from createQuery and its values from bind, both defined in init.
   */
  private val __insertAdapterOfDispatch: EntityInsertAdapter<Dispatch>

  /**
   * Binds only the id, so a Dispatch whose other fields differ from the stored row still matches
   * and deletes that row.
   */
  private val __deleteAdapterOfDispatch: EntityDeleteOrUpdateAdapter<Dispatch>

  /**
   * Update adapter that finds the row by id and overwrites all 17 columns with the entity's
   * current values.
   */
  private val __updateAdapterOfDispatch: EntityDeleteOrUpdateAdapter<Dispatch>

  /**
   * Builds the three adapters once per DAO instance, so their SQL text and bind logic stay fixed
   * for the lifetime of the instance.
   */
  init {
    this.__db = __db
    // With INSERT OR REPLACE, a new row that breaks a uniqueness or primary-key constraint against
    // an existing row does not raise an error. SQLite deletes the existing row and then inserts
    // this one.
    this.__insertAdapterOfDispatch = object : EntityInsertAdapter<Dispatch>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `Dispatch` (`id`,`dispatch_location`,`dispatch_time_out_threshold_ms`,`dispatcher_user_id`,`expiration_time_stamp_ms`,`target_accepted_dispatch`,`target_user_id`,`distance_meters`,`duration`,`encoded_polyline`,`dispatch_status`,`dispatch_destination`,`destination_dispatch_duration`,`destination_distance_meters`,`has_target_viewed`,`is_dirty`,`notes_for_driver`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list in createQuery. For example,
      // notes_for_driver is the 17th column and is bound at index 17. A new column needs both a
      // name in the query and a bind call at the matching index.
      protected override fun bind(statement: SQLiteStatement, entity: Dispatch) {
        statement.bindText(1, entity.id)
        // dispatch_location is non-null in the entity, so it is always converted and stored as
        // text; the readers call toDispatchLocation on it without a null check.
        statement.bindText(2, __jsonTypeConverters.fromDispatchLocation(entity.dispatch_location))
        statement.bindLong(3, entity.dispatch_time_out_threshold_ms)
        statement.bindText(4, entity.dispatcher_user_id)
        statement.bindLong(5, entity.expiration_time_stamp_ms)
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers map any
        // non-zero value back to true, and getAllDirtyItems relies on is_dirty being exactly 1.
        val _tmp: Int = if (entity.target_accepted_dispatch) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.target_user_id)
        // A null field binds SQL NULL rather than a default value, so a missing distance reads
        // back as null and not 0. The same pattern repeats for each field that can be null.
        val _tmpDistance_meters: Int? = entity.distance_meters
        if (_tmpDistance_meters == null) {
          statement.bindNull(8)
        } else {
          // Int is widened to Long for bindLong. The readers narrow it again with toInt, which
          // gives back the exact value for anything written here.
          statement.bindLong(8, _tmpDistance_meters.toLong())
        }
        val _tmpDuration: String? = entity.duration
        if (_tmpDuration == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpDuration)
        }
        val _tmpEncoded_polyline: String? = entity.encoded_polyline
        if (_tmpEncoded_polyline == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpEncoded_polyline)
        }
        // Status is stored as converter text, so toDispatchStatus must accept every string that
        // fromDispatchStatus produces.
        statement.bindText(11, __jsonTypeConverters.fromDispatchStatus(entity.dispatch_status))
        val _tmpDispatch_destination: DispatchLocation? = entity.dispatch_destination
        // The converter runs only for a non-null destination. A null destination goes straight to
        // bindNull at 12, so the converter never receives null.
        val _tmp_1: String? = if (_tmpDispatch_destination == null) null else __jsonTypeConverters.fromDispatchLocation(_tmpDispatch_destination)
        if (_tmp_1 == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmp_1)
        }
        val _tmpDestination_dispatch_duration: String? = entity.destination_dispatch_duration
        if (_tmpDestination_dispatch_duration == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpDestination_dispatch_duration)
        }
        val _tmpDestination_distance_meters: Int? = entity.destination_distance_meters
        if (_tmpDestination_distance_meters == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpDestination_distance_meters.toLong())
        }
        val _tmp_2: Int = if (entity.has_target_viewed) 1 else 0
        statement.bindLong(15, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.is_dirty) 1 else 0
        statement.bindLong(16, _tmp_3.toLong())
        val _tmpNotes_for_driver: String? = entity.notes_for_driver
        if (_tmpNotes_for_driver == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpNotes_for_driver)
        }
      }
    }
    // The DELETE binds the id alone; if no row has that id, nothing is deleted and no error is
    // raised.
    this.__deleteAdapterOfDispatch = object : EntityDeleteOrUpdateAdapter<Dispatch>() {
      protected override fun createQuery(): String = "DELETE FROM `Dispatch` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Dispatch) {
        statement.bindText(1, entity.id)
      }
    }
    this.__updateAdapterOfDispatch = object : EntityDeleteOrUpdateAdapter<Dispatch>() {
      // Under UPDATE OR ABORT, a constraint violation stops this statement and undoes its changes.
      // If no row has the entity's id, nothing changes, and update gives no sign of it because it
      // returns Unit.
      protected override fun createQuery(): String = "UPDATE OR ABORT `Dispatch` SET `id` = ?,`dispatch_location` = ?,`dispatch_time_out_threshold_ms` = ?,`dispatcher_user_id` = ?,`expiration_time_stamp_ms` = ?,`target_accepted_dispatch` = ?,`target_user_id` = ?,`distance_meters` = ?,`duration` = ?,`encoded_polyline` = ?,`dispatch_status` = ?,`dispatch_destination` = ?,`destination_dispatch_duration` = ?,`destination_distance_meters` = ?,`has_target_viewed` = ?,`is_dirty` = ?,`notes_for_driver` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Dispatch) {
        // Parameters 1 to 17 repeat the insert binding in the same order, so any change to the
        // insert bind must be copied here.
        statement.bindText(1, entity.id)
        statement.bindText(2, __jsonTypeConverters.fromDispatchLocation(entity.dispatch_location))
        statement.bindLong(3, entity.dispatch_time_out_threshold_ms)
        statement.bindText(4, entity.dispatcher_user_id)
        statement.bindLong(5, entity.expiration_time_stamp_ms)
        val _tmp: Int = if (entity.target_accepted_dispatch) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.target_user_id)
        val _tmpDistance_meters: Int? = entity.distance_meters
        if (_tmpDistance_meters == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDistance_meters.toLong())
        }
        val _tmpDuration: String? = entity.duration
        if (_tmpDuration == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpDuration)
        }
        val _tmpEncoded_polyline: String? = entity.encoded_polyline
        if (_tmpEncoded_polyline == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpEncoded_polyline)
        }
        statement.bindText(11, __jsonTypeConverters.fromDispatchStatus(entity.dispatch_status))
        val _tmpDispatch_destination: DispatchLocation? = entity.dispatch_destination
        val _tmp_1: String? = if (_tmpDispatch_destination == null) null else __jsonTypeConverters.fromDispatchLocation(_tmpDispatch_destination)
        if (_tmp_1 == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmp_1)
        }
        val _tmpDestination_dispatch_duration: String? = entity.destination_dispatch_duration
        if (_tmpDestination_dispatch_duration == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpDestination_dispatch_duration)
        }
        val _tmpDestination_distance_meters: Int? = entity.destination_distance_meters
        if (_tmpDestination_distance_meters == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpDestination_distance_meters.toLong())
        }
        val _tmp_2: Int = if (entity.has_target_viewed) 1 else 0
        statement.bindLong(15, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.is_dirty) 1 else 0
        statement.bindLong(16, _tmp_3.toLong())
        val _tmpNotes_for_driver: String? = entity.notes_for_driver
        if (_tmpNotes_for_driver == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpNotes_for_driver)
        }
        // Parameter 18 fills the WHERE id. Parameter 1 sets id to that same value, so an update
        // can never move a row to a different id.
        statement.bindText(18, entity.id)
      }
    }
  }

  /**
   * performSuspending with isReadOnly false and inTransaction true runs the insert on a writable
   * connection inside a transaction. It suspends the caller instead of blocking its thread.
   */
  public override suspend fun insert(item: Dispatch): Unit = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
    `__insertAdapterOfDispatch`.insert(_connection, item)
  }

  /**
   * Uses the same transaction setup as insert; handle runs the UPDATE built in init for this one
   * item.
   */
  public override suspend fun update(item: Dispatch): Unit = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
    `__updateAdapterOfDispatch`.handle(_connection, item)
  }

  /**
   * Emits the Dispatch with this id, or null when none exists. It emits again after any change to
   * the table, for example null once the row is deleted.
   */
  public override fun getItemById(itemId: String): Flow<Dispatch?> {
    // The id is passed as a bound parameter, so it never becomes part of the SQL text.
    val _sql: String = "SELECT * FROM Dispatch WHERE id = ?"
    // createFlow runs this block again whenever the listed Dispatch table changes. The false
    // argument means the read does not run inside a transaction.
    return createFlow(__db, false, arrayOf("Dispatch")) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the statement on every run, including when getColumnIndexOrThrow or
      // a converter throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, itemId)
        // Column positions are looked up by name because SELECT * returns columns in table order.
        // A column missing from the table throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDispatchLocation: Int = getColumnIndexOrThrow(_stmt, "dispatch_location")
        val _columnIndexOfDispatchTimeOutThresholdMs: Int = getColumnIndexOrThrow(_stmt, "dispatch_time_out_threshold_ms")
        val _columnIndexOfDispatcherUserId: Int = getColumnIndexOrThrow(_stmt, "dispatcher_user_id")
        val _columnIndexOfExpirationTimeStampMs: Int = getColumnIndexOrThrow(_stmt, "expiration_time_stamp_ms")
        val _columnIndexOfTargetAcceptedDispatch: Int = getColumnIndexOrThrow(_stmt, "target_accepted_dispatch")
        val _columnIndexOfTargetUserId: Int = getColumnIndexOrThrow(_stmt, "target_user_id")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distance_meters")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfEncodedPolyline: Int = getColumnIndexOrThrow(_stmt, "encoded_polyline")
        val _columnIndexOfDispatchStatus: Int = getColumnIndexOrThrow(_stmt, "dispatch_status")
        val _columnIndexOfDispatchDestination: Int = getColumnIndexOrThrow(_stmt, "dispatch_destination")
        val _columnIndexOfDestinationDispatchDuration: Int = getColumnIndexOrThrow(_stmt, "destination_dispatch_duration")
        val _columnIndexOfDestinationDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "destination_distance_meters")
        val _columnIndexOfHasTargetViewed: Int = getColumnIndexOrThrow(_stmt, "has_target_viewed")
        val _columnIndexOfIsDirty: Int = getColumnIndexOrThrow(_stmt, "is_dirty")
        val _columnIndexOfNotesForDriver: Int = getColumnIndexOrThrow(_stmt, "notes_for_driver")
        // Stays unassigned until the single step below decides between a mapped row and null.
        val _result: Dispatch?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDispatch_location: DispatchLocation
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDispatchLocation)
          // Nothing here catches an exception from toDispatchLocation. It reaches the flow's
          // collector after the finally block has closed the statement.
          _tmpDispatch_location = __jsonTypeConverters.toDispatchLocation(_tmp)
          val _tmpDispatch_time_out_threshold_ms: Long
          _tmpDispatch_time_out_threshold_ms = _stmt.getLong(_columnIndexOfDispatchTimeOutThresholdMs)
          val _tmpDispatcher_user_id: String
          _tmpDispatcher_user_id = _stmt.getText(_columnIndexOfDispatcherUserId)
          val _tmpExpiration_time_stamp_ms: Long
          _tmpExpiration_time_stamp_ms = _stmt.getLong(_columnIndexOfExpirationTimeStampMs)
          val _tmpTarget_accepted_dispatch: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfTargetAcceptedDispatch).toInt()
          // Any non-zero value counts as true; for example, a stored 1 or 2 reads as true and 0 as
          // false.
          _tmpTarget_accepted_dispatch = _tmp_1 != 0
          val _tmpTarget_user_id: String
          _tmpTarget_user_id = _stmt.getText(_columnIndexOfTargetUserId)
          val _tmpDistance_meters: Int?
          if (_stmt.isNull(_columnIndexOfDistanceMeters)) {
            _tmpDistance_meters = null
          } else {
            _tmpDistance_meters = _stmt.getLong(_columnIndexOfDistanceMeters).toInt()
          }
          val _tmpDuration: String?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          }
          val _tmpEncoded_polyline: String?
          if (_stmt.isNull(_columnIndexOfEncodedPolyline)) {
            _tmpEncoded_polyline = null
          } else {
            _tmpEncoded_polyline = _stmt.getText(_columnIndexOfEncodedPolyline)
          }
          val _tmpDispatch_status: DispatchStatus
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfDispatchStatus)
          // The status column is required, so it is converted without a null check, mirroring how
          // insert always binds it.
          _tmpDispatch_status = __jsonTypeConverters.toDispatchStatus(_tmp_2)
          val _tmpDispatch_destination: DispatchLocation?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfDispatchDestination)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfDispatchDestination)
          }
          // A NULL destination yields null without calling the converter, mirroring the write
          // side.
          _tmpDispatch_destination = if (_tmp_3 == null) null else __jsonTypeConverters.toDispatchLocation(_tmp_3)
          val _tmpDestination_dispatch_duration: String?
          if (_stmt.isNull(_columnIndexOfDestinationDispatchDuration)) {
            _tmpDestination_dispatch_duration = null
          } else {
            _tmpDestination_dispatch_duration = _stmt.getText(_columnIndexOfDestinationDispatchDuration)
          }
          val _tmpDestination_distance_meters: Int?
          if (_stmt.isNull(_columnIndexOfDestinationDistanceMeters)) {
            _tmpDestination_distance_meters = null
          } else {
            _tmpDestination_distance_meters = _stmt.getLong(_columnIndexOfDestinationDistanceMeters).toInt()
          }
          val _tmpHas_target_viewed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfHasTargetViewed).toInt()
          _tmpHas_target_viewed = _tmp_4 != 0
          val _tmpIs_dirty: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDirty).toInt()
          _tmpIs_dirty = _tmp_5 != 0
          val _tmpNotes_for_driver: String?
          if (_stmt.isNull(_columnIndexOfNotesForDriver)) {
            _tmpNotes_for_driver = null
          } else {
            _tmpNotes_for_driver = _stmt.getText(_columnIndexOfNotesForDriver)
          }
          // Arguments are positional in table column order. Reordering the Dispatch constructor
          // parameters would require the same change here and in both list readers.
          _result = Dispatch(_tmpId, _tmpDispatch_location, _tmpDispatch_time_out_threshold_ms,
              _tmpDispatcher_user_id, _tmpExpiration_time_stamp_ms, _tmpTarget_accepted_dispatch,
              _tmpTarget_user_id, _tmpDistance_meters, _tmpDuration, _tmpEncoded_polyline,
              _tmpDispatch_status, _tmpDispatch_destination, _tmpDestination_dispatch_duration,
              _tmpDestination_distance_meters, _tmpHas_target_viewed, _tmpIs_dirty,
              _tmpNotes_for_driver)
        } else {
          // When no row matches, the flow emits null rather than throwing.
          _result = null
        }
        // Becomes this run's emitted value; the next change to the table triggers a fresh run with
        // a new statement.
        return@createFlow _result
      } finally {
        // Runs after the return value has been computed, so the Dispatch is already built when the
        // statement closes.
        _stmt.close()
      }
    }
  }

  /**
   * Emits every Dispatch whose target_user_id equals currentUserId and emits again after any
   * change to the Dispatch table.
   */
  public override fun getDispatchesThatMatchTargetUser(currentUserId: String):
      Flow<List<Dispatch>> {
    val _sql: String = "SELECT * FROM Dispatch WHERE target_user_id = ?"
    return createFlow(__db, false, arrayOf("Dispatch")) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only placeholder is at index 1; the user id is bound rather than spliced into the
        // query.
        _stmt.bindText(_argIndex, currentUserId)
        // These column lookups mirror those in getItemById; a renamed column must be changed in
        // all three readers.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDispatchLocation: Int = getColumnIndexOrThrow(_stmt, "dispatch_location")
        val _columnIndexOfDispatchTimeOutThresholdMs: Int = getColumnIndexOrThrow(_stmt, "dispatch_time_out_threshold_ms")
        val _columnIndexOfDispatcherUserId: Int = getColumnIndexOrThrow(_stmt, "dispatcher_user_id")
        val _columnIndexOfExpirationTimeStampMs: Int = getColumnIndexOrThrow(_stmt, "expiration_time_stamp_ms")
        val _columnIndexOfTargetAcceptedDispatch: Int = getColumnIndexOrThrow(_stmt, "target_accepted_dispatch")
        val _columnIndexOfTargetUserId: Int = getColumnIndexOrThrow(_stmt, "target_user_id")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distance_meters")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfEncodedPolyline: Int = getColumnIndexOrThrow(_stmt, "encoded_polyline")
        val _columnIndexOfDispatchStatus: Int = getColumnIndexOrThrow(_stmt, "dispatch_status")
        val _columnIndexOfDispatchDestination: Int = getColumnIndexOrThrow(_stmt, "dispatch_destination")
        val _columnIndexOfDestinationDispatchDuration: Int = getColumnIndexOrThrow(_stmt, "destination_dispatch_duration")
        val _columnIndexOfDestinationDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "destination_distance_meters")
        val _columnIndexOfHasTargetViewed: Int = getColumnIndexOrThrow(_stmt, "has_target_viewed")
        val _columnIndexOfIsDirty: Int = getColumnIndexOrThrow(_stmt, "is_dirty")
        val _columnIndexOfNotesForDriver: Int = getColumnIndexOrThrow(_stmt, "notes_for_driver")
        // With no match, the result is an empty list, not null. The query has no ORDER BY, so
        // callers should not rely on the order of the rows.
        val _result: MutableList<Dispatch> = mutableListOf()
        // step returns true for each row and false once the rows run out, which ends the loop.
        while (_stmt.step()) {
          val _item: Dispatch
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDispatch_location: DispatchLocation
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDispatchLocation)
          _tmpDispatch_location = __jsonTypeConverters.toDispatchLocation(_tmp)
          val _tmpDispatch_time_out_threshold_ms: Long
          _tmpDispatch_time_out_threshold_ms = _stmt.getLong(_columnIndexOfDispatchTimeOutThresholdMs)
          val _tmpDispatcher_user_id: String
          _tmpDispatcher_user_id = _stmt.getText(_columnIndexOfDispatcherUserId)
          val _tmpExpiration_time_stamp_ms: Long
          _tmpExpiration_time_stamp_ms = _stmt.getLong(_columnIndexOfExpirationTimeStampMs)
          val _tmpTarget_accepted_dispatch: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfTargetAcceptedDispatch).toInt()
          _tmpTarget_accepted_dispatch = _tmp_1 != 0
          val _tmpTarget_user_id: String
          _tmpTarget_user_id = _stmt.getText(_columnIndexOfTargetUserId)
          val _tmpDistance_meters: Int?
          if (_stmt.isNull(_columnIndexOfDistanceMeters)) {
            _tmpDistance_meters = null
          } else {
            _tmpDistance_meters = _stmt.getLong(_columnIndexOfDistanceMeters).toInt()
          }
          val _tmpDuration: String?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          }
          val _tmpEncoded_polyline: String?
          if (_stmt.isNull(_columnIndexOfEncodedPolyline)) {
            _tmpEncoded_polyline = null
          } else {
            _tmpEncoded_polyline = _stmt.getText(_columnIndexOfEncodedPolyline)
          }
          val _tmpDispatch_status: DispatchStatus
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfDispatchStatus)
          _tmpDispatch_status = __jsonTypeConverters.toDispatchStatus(_tmp_2)
          val _tmpDispatch_destination: DispatchLocation?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfDispatchDestination)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfDispatchDestination)
          }
          _tmpDispatch_destination = if (_tmp_3 == null) null else __jsonTypeConverters.toDispatchLocation(_tmp_3)
          val _tmpDestination_dispatch_duration: String?
          if (_stmt.isNull(_columnIndexOfDestinationDispatchDuration)) {
            _tmpDestination_dispatch_duration = null
          } else {
            _tmpDestination_dispatch_duration = _stmt.getText(_columnIndexOfDestinationDispatchDuration)
          }
          val _tmpDestination_distance_meters: Int?
          if (_stmt.isNull(_columnIndexOfDestinationDistanceMeters)) {
            _tmpDestination_distance_meters = null
          } else {
            _tmpDestination_distance_meters = _stmt.getLong(_columnIndexOfDestinationDistanceMeters).toInt()
          }
          val _tmpHas_target_viewed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfHasTargetViewed).toInt()
          _tmpHas_target_viewed = _tmp_4 != 0
          val _tmpIs_dirty: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDirty).toInt()
          _tmpIs_dirty = _tmp_5 != 0
          val _tmpNotes_for_driver: String?
          if (_stmt.isNull(_columnIndexOfNotesForDriver)) {
            _tmpNotes_for_driver = null
          } else {
            _tmpNotes_for_driver = _stmt.getText(_columnIndexOfNotesForDriver)
          }
          _item = Dispatch(_tmpId, _tmpDispatch_location, _tmpDispatch_time_out_threshold_ms,
              _tmpDispatcher_user_id, _tmpExpiration_time_stamp_ms, _tmpTarget_accepted_dispatch,
              _tmpTarget_user_id, _tmpDistance_meters, _tmpDuration, _tmpEncoded_polyline,
              _tmpDispatch_status, _tmpDispatch_destination, _tmpDestination_dispatch_duration,
              _tmpDestination_distance_meters, _tmpHas_target_viewed, _tmpIs_dirty,
              _tmpNotes_for_driver)
          // Each row becomes its own Dispatch object and is appended in the order SQLite returns
          // the rows.
          _result.add(_item)
        }
        // The whole list is one emission, so collectors always receive a complete snapshot, never
        // single rows.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every Dispatch flagged dirty, and the list is refreshed whenever the table changes, such
   * as after update clears the flag.
   */
  public override fun getAllDirtyItems(): Flow<List<Dispatch>> {
    // The literal 1 matches rows written by this class, because the adapters store is_dirty only
    // as 0 or 1.
    val _sql: String = "SELECT * FROM Dispatch WHERE is_dirty = 1"
    return createFlow(__db, false, arrayOf("Dispatch")) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // This query has no parameters, so column lookup starts right after prepare.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDispatchLocation: Int = getColumnIndexOrThrow(_stmt, "dispatch_location")
        val _columnIndexOfDispatchTimeOutThresholdMs: Int = getColumnIndexOrThrow(_stmt, "dispatch_time_out_threshold_ms")
        val _columnIndexOfDispatcherUserId: Int = getColumnIndexOrThrow(_stmt, "dispatcher_user_id")
        val _columnIndexOfExpirationTimeStampMs: Int = getColumnIndexOrThrow(_stmt, "expiration_time_stamp_ms")
        val _columnIndexOfTargetAcceptedDispatch: Int = getColumnIndexOrThrow(_stmt, "target_accepted_dispatch")
        val _columnIndexOfTargetUserId: Int = getColumnIndexOrThrow(_stmt, "target_user_id")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distance_meters")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfEncodedPolyline: Int = getColumnIndexOrThrow(_stmt, "encoded_polyline")
        val _columnIndexOfDispatchStatus: Int = getColumnIndexOrThrow(_stmt, "dispatch_status")
        val _columnIndexOfDispatchDestination: Int = getColumnIndexOrThrow(_stmt, "dispatch_destination")
        val _columnIndexOfDestinationDispatchDuration: Int = getColumnIndexOrThrow(_stmt, "destination_dispatch_duration")
        val _columnIndexOfDestinationDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "destination_distance_meters")
        val _columnIndexOfHasTargetViewed: Int = getColumnIndexOrThrow(_stmt, "has_target_viewed")
        val _columnIndexOfIsDirty: Int = getColumnIndexOrThrow(_stmt, "is_dirty")
        val _columnIndexOfNotesForDriver: Int = getColumnIndexOrThrow(_stmt, "notes_for_driver")
        val _result: MutableList<Dispatch> = mutableListOf()
        // Uses the same per-row mapping as the other two readers; is_dirty is still read and will
        // be true for every row returned.
        while (_stmt.step()) {
          val _item: Dispatch
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDispatch_location: DispatchLocation
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDispatchLocation)
          _tmpDispatch_location = __jsonTypeConverters.toDispatchLocation(_tmp)
          val _tmpDispatch_time_out_threshold_ms: Long
          _tmpDispatch_time_out_threshold_ms = _stmt.getLong(_columnIndexOfDispatchTimeOutThresholdMs)
          val _tmpDispatcher_user_id: String
          _tmpDispatcher_user_id = _stmt.getText(_columnIndexOfDispatcherUserId)
          val _tmpExpiration_time_stamp_ms: Long
          _tmpExpiration_time_stamp_ms = _stmt.getLong(_columnIndexOfExpirationTimeStampMs)
          val _tmpTarget_accepted_dispatch: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfTargetAcceptedDispatch).toInt()
          _tmpTarget_accepted_dispatch = _tmp_1 != 0
          val _tmpTarget_user_id: String
          _tmpTarget_user_id = _stmt.getText(_columnIndexOfTargetUserId)
          val _tmpDistance_meters: Int?
          if (_stmt.isNull(_columnIndexOfDistanceMeters)) {
            _tmpDistance_meters = null
          } else {
            _tmpDistance_meters = _stmt.getLong(_columnIndexOfDistanceMeters).toInt()
          }
          val _tmpDuration: String?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getText(_columnIndexOfDuration)
          }
          val _tmpEncoded_polyline: String?
          if (_stmt.isNull(_columnIndexOfEncodedPolyline)) {
            _tmpEncoded_polyline = null
          } else {
            _tmpEncoded_polyline = _stmt.getText(_columnIndexOfEncodedPolyline)
          }
          val _tmpDispatch_status: DispatchStatus
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfDispatchStatus)
          _tmpDispatch_status = __jsonTypeConverters.toDispatchStatus(_tmp_2)
          val _tmpDispatch_destination: DispatchLocation?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfDispatchDestination)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfDispatchDestination)
          }
          _tmpDispatch_destination = if (_tmp_3 == null) null else __jsonTypeConverters.toDispatchLocation(_tmp_3)
          val _tmpDestination_dispatch_duration: String?
          if (_stmt.isNull(_columnIndexOfDestinationDispatchDuration)) {
            _tmpDestination_dispatch_duration = null
          } else {
            _tmpDestination_dispatch_duration = _stmt.getText(_columnIndexOfDestinationDispatchDuration)
          }
          val _tmpDestination_distance_meters: Int?
          if (_stmt.isNull(_columnIndexOfDestinationDistanceMeters)) {
            _tmpDestination_distance_meters = null
          } else {
            _tmpDestination_distance_meters = _stmt.getLong(_columnIndexOfDestinationDistanceMeters).toInt()
          }
          val _tmpHas_target_viewed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfHasTargetViewed).toInt()
          _tmpHas_target_viewed = _tmp_4 != 0
          val _tmpIs_dirty: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDirty).toInt()
          _tmpIs_dirty = _tmp_5 != 0
          val _tmpNotes_for_driver: String?
          if (_stmt.isNull(_columnIndexOfNotesForDriver)) {
            _tmpNotes_for_driver = null
          } else {
            _tmpNotes_for_driver = _stmt.getText(_columnIndexOfNotesForDriver)
          }
          _item = Dispatch(_tmpId, _tmpDispatch_location, _tmpDispatch_time_out_threshold_ms,
              _tmpDispatcher_user_id, _tmpExpiration_time_stamp_ms, _tmpTarget_accepted_dispatch,
              _tmpTarget_user_id, _tmpDistance_meters, _tmpDuration, _tmpEncoded_polyline,
              _tmpDispatch_status, _tmpDispatch_destination, _tmpDestination_dispatch_duration,
              _tmpDestination_distance_meters, _tmpHas_target_viewed, _tmpIs_dirty,
              _tmpNotes_for_driver)
          _result.add(_item)
        }
        // Returns an empty list when no row is dirty.
        return@createFlow _result
      } finally {
        // Closing in finally frees the statement before the next run that a table change triggers.
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row inside a write transaction. Flows watching Dispatch then run again and emit
   * null or empty lists.
   */
  public override suspend fun deleteAllDispatches(): Unit = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
    val _sql: String = "DELETE FROM Dispatch"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A DELETE returns no rows, so a single step carries it out in full.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * requiredConverters is empty, so the database does not need to supply any converter classes;
   * this DAO builds its own JsonTypeConverters in a field.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
