/*
 * Maps Dispatch objects to rows of the Dispatch SQLite table and back, through the DispatchDao
 * interface on a RoomDatabase. Writes go through statement adapters built once in the init block.
 * Each adapter pairs an SQL string with a bind routine that puts the entity's fields into numbered
 * placeholders. Location and status become text through one shared JsonTypeConverters instance,
 * and booleans become 1 or 0. The suspending insert, update and delete-all calls run on a writable
 * connection inside a transaction. The three queries return Flows that resolve column indexes by
 * name, step through rows and rebuild Dispatch objects; because they watch the Dispatch table, a
 * write through this database makes them query again.
 */
package midanix.ridemeter.sql

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchLocation
import midanix.ridemeter.models.DispatchStatus

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class DispatchDao_AppDatabase_Impl(
  __db: RoomDatabase,
) : DispatchDao {
  /**
   * The database passed to the constructor. Every insert, update, delete and query gets its
   * connection through it, and the flows register their watch on the Dispatch table with it.
   */
  private val __db: RoomDatabase

  /**
   * Used by insert: an SQL string with 17 placeholders plus a bind routine. It is built once and
   * reused by every insert call.
   */
  private val __insertAdapterOfDispatch: EntityInsertAdapter<Dispatch>

  /**
   * Binds only the id, so a delete matches a row by id alone and ignores the entity's other
   * fields.
   */
  private val __deleteAdapterOfDispatch: EntityDeleteOrUpdateAdapter<Dispatch>

  /**
   * Rewrites all 17 columns of the row whose id equals the entity's id.
   */
  private val __updateAdapterOfDispatch: EntityDeleteOrUpdateAdapter<Dispatch>

  /**
   * One converter instance is shared by both write adapters and all three read paths, so a
   * location or status is written and read back through the same converter. It is declared before
   * the init block because Kotlin runs property initializers and init blocks top to bottom, so it
   * is already set when the adapters are created.
   */
  private val __jsonTypeConverters: JsonTypeConverters = JsonTypeConverters()
  init {
    // The property has the same name as the constructor parameter, so the explicit this. is what
    // stores the parameter into the field.
    this.__db = __db
    this.__insertAdapterOfDispatch = object : EntityInsertAdapter<Dispatch>() {
      // With INSERT OR REPLACE, a new row that collides with an existing row on a key or unique
      // constraint replaces the old row instead of failing, so inserting a Dispatch with an
      // existing id overwrites it. The column order here fixes the placeholder numbers used by
      // bind: 1 is id and 17 is notes_for_driver.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `Dispatch` (`id`,`dispatch_location`,`dispatch_time_out_threshold_ms`,`dispatcher_user_id`,`expiration_time_stamp_ms`,`target_accepted_dispatch`,`target_user_id`,`distance_meters`,`duration`,`encoded_polyline`,`dispatch_status`,`dispatch_destination`,`destination_dispatch_duration`,`destination_distance_meters`,`has_target_viewed`,`is_dirty`,`notes_for_driver`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and must follow the column list in createQuery. Moving a column
      // there without moving its bind call would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: Dispatch) {
        statement.bindText(1, entity.id)
        // The non-null location is stored as the converter's text form, which toDispatchLocation
        // must be able to read back.
        statement.bindText(2,
            __jsonTypeConverters.fromDispatchLocation(entity.dispatch_location))
        statement.bindLong(3, entity.dispatch_time_out_threshold_ms)
        statement.bindText(4, entity.dispatcher_user_id)
        statement.bindLong(5, entity.expiration_time_stamp_ms)
        // SQLite has no boolean type, so flags are stored as integers: true becomes 1 and false
        // becomes 0. getAllDirtyItems depends on this when it matches is_dirty = 1.
        val _tmp: Int = if (entity.target_accepted_dispatch) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.target_user_id)
        // Nullable fields are copied to a local so Kotlin can smart-cast them after the null
        // check. Null becomes SQL NULL; otherwise the Int is widened to Long, so 1200 binds as
        // 1200L.
        val _tmpDistanceMeters: Int? = entity.distance_meters
        if (_tmpDistanceMeters == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDistanceMeters.toLong())
        }
        // A null string binds as SQL NULL rather than empty text, so the read side can tell a
        // missing duration from an empty one.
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
        // Status is always stored as converter text and never as NULL, and toDispatchStatus
        // reverses it on read.
        statement.bindText(11,
            __jsonTypeConverters.fromDispatchStatus(entity.dispatch_status))
        // The converter runs only when a destination exists. A null destination skips it and is
        // stored as SQL NULL in column 12.
        val _tmpDispatch_destination: String? =
            entity.dispatch_destination?.let { it ->
            __jsonTypeConverters.fromDispatchLocation(it)
            }
        if (_tmpDispatch_destination == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpDispatch_destination)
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
        // The same 1/0 encoding is used for has_target_viewed in column 15 and is_dirty in column
        // 16.
        val _tmp_1: Int = if (entity.has_target_viewed) 1 else 0
        statement.bindLong(15, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.is_dirty) 1 else 0
        statement.bindLong(16, _tmp_2.toLong())
        val _tmpNotes_for_driver: String? = entity.notes_for_driver
        if (_tmpNotes_for_driver == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpNotes_for_driver)
        }
      }
    }
    this.__deleteAdapterOfDispatch = object : EntityDeleteOrUpdateAdapter<Dispatch>() {
      // Matches rows by id only. An id that is in no row deletes nothing.
      protected override fun createQuery(): String = "DELETE FROM `Dispatch` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Dispatch) {
        statement.bindText(1, entity.id)
      }
    }
    this.__updateAdapterOfDispatch = object : EntityDeleteOrUpdateAdapter<Dispatch>() {
      // With UPDATE OR ABORT, a constraint violation rolls back this statement and raises an
      // error. The SET list covers all 17 columns and is followed by WHERE id = ?, giving 18
      // placeholders. A Dispatch whose id is not in the table changes no rows.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `Dispatch` SET `id` = ?,`dispatch_location` = ?,`dispatch_time_out_threshold_ms` = ?,`dispatcher_user_id` = ?,`expiration_time_stamp_ms` = ?,`target_accepted_dispatch` = ?,`target_user_id` = ?,`distance_meters` = ?,`duration` = ?,`encoded_polyline` = ?,`dispatch_status` = ?,`dispatch_destination` = ?,`destination_dispatch_duration` = ?,`destination_distance_meters` = ?,`has_target_viewed` = ?,`is_dirty` = ?,`notes_for_driver` = ? WHERE `id` = ?"

      // Positions 1 to 17 are bound exactly as in the insert adapter. A change to one bind routine
      // must be repeated in the other, or inserts and updates will store the same field
      // differently.
      protected override fun bind(statement: SQLiteStatement, entity: Dispatch) {
        statement.bindText(1, entity.id)
        statement.bindText(2,
            __jsonTypeConverters.fromDispatchLocation(entity.dispatch_location))
        statement.bindLong(3, entity.dispatch_time_out_threshold_ms)
        statement.bindText(4, entity.dispatcher_user_id)
        statement.bindLong(5, entity.expiration_time_stamp_ms)
        val _tmp: Int = if (entity.target_accepted_dispatch) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.target_user_id)
        val _tmpDistanceMeters: Int? = entity.distance_meters
        if (_tmpDistanceMeters == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDistanceMeters.toLong())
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
        statement.bindText(11,
            __jsonTypeConverters.fromDispatchStatus(entity.dispatch_status))
        // As on insert, a missing destination goes to column 12 as NULL without calling the
        // converter.
        val _tmpDispatch_destination: String? =
            entity.dispatch_destination?.let { it ->
            __jsonTypeConverters.fromDispatchLocation(it)
            }
        if (_tmpDispatch_destination == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpDispatch_destination)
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
        val _tmp_1: Int = if (entity.has_target_viewed) 1 else 0
        statement.bindLong(15, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.is_dirty) 1 else 0
        statement.bindLong(16, _tmp_2.toLong())
        val _tmpNotes_for_driver: String? = entity.notes_for_driver
        if (_tmpNotes_for_driver == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpNotes_for_driver)
        }
        // Placeholder 18 belongs to the WHERE clause and takes the same id as position 1. The row
        // is found by that id, and its id column is rewritten with the same value.
        statement.bindText(18, entity.id)
      }
    }
  }

  /**
   * The false and true arguments ask performSuspending for a connection that is not read-only and
   * for a transaction. The call suspends instead of blocking the caller. An existing row with the
   * same key is replaced, as described for the insert adapter.
   */
  public override suspend fun insert(item: Dispatch): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfDispatch.insert(_connection, item)
  }

  /**
   * Uses the same connection settings as insert; handle runs the UPDATE for this one item. Unlike
   * insert, an item whose id has no row changes nothing and adds no row.
   */
  public override suspend fun update(item: Dispatch): Unit = performSuspending(__db, false, true) {
      _connection ->
    __updateAdapterOfDispatch.handle(_connection, item)
  }

  /**
   * Returns a Flow that runs the query when collected and again after each write to the Dispatch
   * table through this database. It emits the matching row, or null when no row has itemId.
   */
  public override fun getItemById(itemId: String): Flow<Dispatch?> {
    val _sql: String = "SELECT * FROM Dispatch WHERE id = ?"
    // The false argument leaves the read outside a transaction. The array names the table whose
    // changes trigger a new run.
    return createFlow(__db, false, arrayOf("Dispatch")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite parameter positions start at 1, so itemId fills the single ? in the WHERE clause.
        _stmt.bindText(_argIndex, itemId)
        // Column positions are looked up by name on every run because SELECT * returns columns in
        // table order. getColumnIndexOrThrow throws when a name is absent, so a table missing any
        // of these 17 columns fails the query instead of reading wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDispatchLocation: Int = getColumnIndexOrThrow(_stmt, "dispatch_location")
        val _columnIndexOfDispatchTimeOutThresholdMs: Int =
            getColumnIndexOrThrow(_stmt, "dispatch_time_out_threshold_ms")
        val _columnIndexOfDispatcherUserId: Int = getColumnIndexOrThrow(_stmt,
            "dispatcher_user_id")
        val _columnIndexOfExpirationTimeStampMs: Int = getColumnIndexOrThrow(_stmt,
            "expiration_time_stamp_ms")
        val _columnIndexOfTargetAcceptedDispatch: Int = getColumnIndexOrThrow(_stmt,
            "target_accepted_dispatch")
        val _columnIndexOfTargetUserId: Int = getColumnIndexOrThrow(_stmt, "target_user_id")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distance_meters")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfEncodedPolyline: Int = getColumnIndexOrThrow(_stmt, "encoded_polyline")
        val _columnIndexOfDispatchStatus: Int = getColumnIndexOrThrow(_stmt, "dispatch_status")
        val _columnIndexOfDispatchDestination: Int = getColumnIndexOrThrow(_stmt,
            "dispatch_destination")
        val _columnIndexOfDestinationDispatchDuration: Int =
            getColumnIndexOrThrow(_stmt, "destination_dispatch_duration")
        val _columnIndexOfDestinationDistanceMeters: Int =
            getColumnIndexOrThrow(_stmt, "destination_distance_meters")
        val _columnIndexOfHasTargetViewed: Int = getColumnIndexOrThrow(_stmt, "has_target_viewed")
        val _columnIndexOfIsDirty: Int = getColumnIndexOrThrow(_stmt, "is_dirty")
        val _columnIndexOfNotesForDriver: Int = getColumnIndexOrThrow(_stmt, "notes_for_driver")
        val _result: Dispatch?
        if (_stmt.step()) {
          val _tmpId: String
          // Columns that map to non-null fields are read without an isNull check.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDispatch_location: DispatchLocation
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDispatchLocation)
          // Location text goes back through the shared converter. If the converter throws, the
          // exception leaves this run after the finally block has closed the statement.
          _tmpDispatch_location = __jsonTypeConverters.toDispatchLocation(_tmp)
          val _tmpDispatch_time_out_threshold_ms: Long
          _tmpDispatch_time_out_threshold_ms = _stmt.getLong(_columnIndexOfDispatchTimeOutThresholdMs)
          val _tmpDispatcher_user_id: String
          _tmpDispatcher_user_id = _stmt.getText(_columnIndexOfDispatcherUserId)
          val _tmpExpiration_time_stamp_ms: Long
          _tmpExpiration_time_stamp_ms = _stmt.getLong(_columnIndexOfExpirationTimeStampMs)
          val _tmpTarget_accepted_dispatch: Boolean
          val _tmp_1: Int
          // The value is read as Long and narrowed with toInt, and any non-zero value counts as
          // true. A stored 1 reads as true, 0 as false, and 2 would also read as true.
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
          // The status column is read as text with no null check, then decoded by the same
          // converter that encoded it on write.
          _tmpDispatch_status = __jsonTypeConverters.toDispatchStatus(_tmp_2)
          val _tmpDispatch_destination: DispatchLocation?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfDispatchDestination)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfDispatchDestination)
          }
          // The converter is called only for non-null destination text; NULL stays null.
          _tmpDispatch_destination = _tmp_3?.let { it ->
            __jsonTypeConverters.toDispatchLocation(it)
          }
          val _tmpDestination_dispatch_duration: String?
          if (_stmt.isNull(_columnIndexOfDestinationDispatchDuration)) {
            _tmpDestination_dispatch_duration = null
          } else {
            _tmpDestination_dispatch_duration =
                _stmt.getText(_columnIndexOfDestinationDispatchDuration)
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
          // All 17 values are passed by name, so the constructor's parameter order does not
          // matter, but each name must match a Dispatch parameter.
          _result =
              Dispatch(id = _tmpId,dispatch_location = _tmpDispatch_location,dispatch_time_out_threshold_ms = _tmpDispatch_time_out_threshold_ms,dispatcher_user_id = _tmpDispatcher_user_id,expiration_time_stamp_ms = _tmpExpiration_time_stamp_ms,target_accepted_dispatch = _tmpTarget_accepted_dispatch,target_user_id = _tmpTarget_user_id,distance_meters = _tmpDistance_meters,duration = _tmpDuration,encoded_polyline = _tmpEncoded_polyline,dispatch_status = _tmpDispatch_status,dispatch_destination = _tmpDispatch_destination,destination_dispatch_duration = _tmpDestination_dispatch_duration,destination_distance_meters = _tmpDestination_distance_meters,has_target_viewed = _tmpHas_target_viewed,is_dirty = _tmpIs_dirty,notes_for_driver = _tmpNotes_for_driver)
        } else {
          _result = null
        }
        // The last expression of the block is the value the flow emits for this run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every row whose target_user_id equals currentUserId, as a new list after each table
   * change. The list is empty when nothing matches. Rows are decoded the same way as in
   * getItemById.
   */
  public override fun getDispatchesThatMatchTargetUser(currentUserId: String):
      Flow<List<Dispatch>> {
    val _sql: String = "SELECT * FROM Dispatch WHERE target_user_id = ?"
    return createFlow(__db, false, arrayOf("Dispatch")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, currentUserId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDispatchLocation: Int = getColumnIndexOrThrow(_stmt, "dispatch_location")
        val _columnIndexOfDispatchTimeOutThresholdMs: Int =
            getColumnIndexOrThrow(_stmt, "dispatch_time_out_threshold_ms")
        val _columnIndexOfDispatcherUserId: Int = getColumnIndexOrThrow(_stmt,
            "dispatcher_user_id")
        val _columnIndexOfExpirationTimeStampMs: Int = getColumnIndexOrThrow(_stmt,
            "expiration_time_stamp_ms")
        val _columnIndexOfTargetAcceptedDispatch: Int = getColumnIndexOrThrow(_stmt,
            "target_accepted_dispatch")
        val _columnIndexOfTargetUserId: Int = getColumnIndexOrThrow(_stmt, "target_user_id")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distance_meters")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfEncodedPolyline: Int = getColumnIndexOrThrow(_stmt, "encoded_polyline")
        val _columnIndexOfDispatchStatus: Int = getColumnIndexOrThrow(_stmt, "dispatch_status")
        val _columnIndexOfDispatchDestination: Int = getColumnIndexOrThrow(_stmt,
            "dispatch_destination")
        val _columnIndexOfDestinationDispatchDuration: Int =
            getColumnIndexOrThrow(_stmt, "destination_dispatch_duration")
        val _columnIndexOfDestinationDistanceMeters: Int =
            getColumnIndexOrThrow(_stmt, "destination_distance_meters")
        val _columnIndexOfHasTargetViewed: Int = getColumnIndexOrThrow(_stmt, "has_target_viewed")
        val _columnIndexOfIsDirty: Int = getColumnIndexOrThrow(_stmt, "is_dirty")
        val _columnIndexOfNotesForDriver: Int = getColumnIndexOrThrow(_stmt, "notes_for_driver")
        // A new list is built on each run, so each emission is its own list object.
        val _result: MutableList<Dispatch> = mutableListOf()
        // Loops over every matching row. The SQL has no ORDER BY, so the order of the list is not
        // set by the query.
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
          _tmpDispatch_destination = _tmp_3?.let { it ->
            __jsonTypeConverters.toDispatchLocation(it)
          }
          val _tmpDestination_dispatch_duration: String?
          if (_stmt.isNull(_columnIndexOfDestinationDispatchDuration)) {
            _tmpDestination_dispatch_duration = null
          } else {
            _tmpDestination_dispatch_duration =
                _stmt.getText(_columnIndexOfDestinationDispatchDuration)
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
          _item =
              Dispatch(id = _tmpId,dispatch_location = _tmpDispatch_location,dispatch_time_out_threshold_ms = _tmpDispatch_time_out_threshold_ms,dispatcher_user_id = _tmpDispatcher_user_id,expiration_time_stamp_ms = _tmpExpiration_time_stamp_ms,target_accepted_dispatch = _tmpTarget_accepted_dispatch,target_user_id = _tmpTarget_user_id,distance_meters = _tmpDistance_meters,duration = _tmpDuration,encoded_polyline = _tmpEncoded_polyline,dispatch_status = _tmpDispatch_status,dispatch_destination = _tmpDispatch_destination,destination_dispatch_duration = _tmpDestination_dispatch_duration,destination_distance_meters = _tmpDestination_distance_meters,has_target_viewed = _tmpHas_target_viewed,is_dirty = _tmpIs_dirty,notes_for_driver = _tmpNotes_for_driver)
          // A row is added only after it is fully decoded. If any row throws, the whole run fails
          // and no partial list is emitted.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches is_dirty = 1 exactly, which is the value the write adapters store for true. Each
   * emission lists every such row, or is empty when there are none.
   */
  public override fun getAllDirtyItems(): Flow<List<Dispatch>> {
    val _sql: String = "SELECT * FROM Dispatch WHERE is_dirty = 1"
    return createFlow(__db, false, arrayOf("Dispatch")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // There are no parameters to bind, so the column lookup follows straight after prepare.
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDispatchLocation: Int = getColumnIndexOrThrow(_stmt, "dispatch_location")
        val _columnIndexOfDispatchTimeOutThresholdMs: Int =
            getColumnIndexOrThrow(_stmt, "dispatch_time_out_threshold_ms")
        val _columnIndexOfDispatcherUserId: Int = getColumnIndexOrThrow(_stmt,
            "dispatcher_user_id")
        val _columnIndexOfExpirationTimeStampMs: Int = getColumnIndexOrThrow(_stmt,
            "expiration_time_stamp_ms")
        val _columnIndexOfTargetAcceptedDispatch: Int = getColumnIndexOrThrow(_stmt,
            "target_accepted_dispatch")
        val _columnIndexOfTargetUserId: Int = getColumnIndexOrThrow(_stmt, "target_user_id")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distance_meters")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfEncodedPolyline: Int = getColumnIndexOrThrow(_stmt, "encoded_polyline")
        val _columnIndexOfDispatchStatus: Int = getColumnIndexOrThrow(_stmt, "dispatch_status")
        val _columnIndexOfDispatchDestination: Int = getColumnIndexOrThrow(_stmt,
            "dispatch_destination")
        val _columnIndexOfDestinationDispatchDuration: Int =
            getColumnIndexOrThrow(_stmt, "destination_dispatch_duration")
        val _columnIndexOfDestinationDistanceMeters: Int =
            getColumnIndexOrThrow(_stmt, "destination_distance_meters")
        val _columnIndexOfHasTargetViewed: Int = getColumnIndexOrThrow(_stmt, "has_target_viewed")
        val _columnIndexOfIsDirty: Int = getColumnIndexOrThrow(_stmt, "is_dirty")
        val _columnIndexOfNotesForDriver: Int = getColumnIndexOrThrow(_stmt, "notes_for_driver")
        val _result: MutableList<Dispatch> = mutableListOf()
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
          _tmpDispatch_destination = _tmp_3?.let { it ->
            __jsonTypeConverters.toDispatchLocation(it)
          }
          val _tmpDestination_dispatch_duration: String?
          if (_stmt.isNull(_columnIndexOfDestinationDispatchDuration)) {
            _tmpDestination_dispatch_duration = null
          } else {
            _tmpDestination_dispatch_duration =
                _stmt.getText(_columnIndexOfDestinationDispatchDuration)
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
          // For rows returned by this query the decoded flag is always true, since the filter
          // selected is_dirty = 1.
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDirty).toInt()
          _tmpIs_dirty = _tmp_5 != 0
          val _tmpNotes_for_driver: String?
          if (_stmt.isNull(_columnIndexOfNotesForDriver)) {
            _tmpNotes_for_driver = null
          } else {
            _tmpNotes_for_driver = _stmt.getText(_columnIndexOfNotesForDriver)
          }
          _item =
              Dispatch(id = _tmpId,dispatch_location = _tmpDispatch_location,dispatch_time_out_threshold_ms = _tmpDispatch_time_out_threshold_ms,dispatcher_user_id = _tmpDispatcher_user_id,expiration_time_stamp_ms = _tmpExpiration_time_stamp_ms,target_accepted_dispatch = _tmpTarget_accepted_dispatch,target_user_id = _tmpTarget_user_id,distance_meters = _tmpDistance_meters,duration = _tmpDuration,encoded_polyline = _tmpEncoded_polyline,dispatch_status = _tmpDispatch_status,dispatch_destination = _tmpDispatch_destination,destination_dispatch_duration = _tmpDestination_dispatch_duration,destination_distance_meters = _tmpDestination_distance_meters,has_target_viewed = _tmpHas_target_viewed,is_dirty = _tmpIs_dirty,notes_for_driver = _tmpNotes_for_driver)
          _result.add(_item)
        }
        // An empty list is emitted when no row is dirty.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row in one statement, on a writable connection inside a transaction. Flows
   * watching the Dispatch table then run again and emit null or empty lists.
   */
  public override suspend fun deleteAllDispatches(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM Dispatch"
    // use closes the statement after the single step, even if step throws. A DELETE returns no
    // rows, so one step runs it to completion.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * The list is empty, so no converter instance has to be supplied from outside for this DAO.
   * JsonTypeConverters is created directly by the field above.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
