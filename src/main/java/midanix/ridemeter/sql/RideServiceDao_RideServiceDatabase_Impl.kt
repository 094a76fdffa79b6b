/*
 * Reads and writes RideService rows through the given RoomDatabase. Inserts use one prepared
 * adapter that binds each entity field to a column. Reads run a select-all query inside a Flow
 * that runs again when the rideservice table changes. The Fare list is stored as text through
 * JsonTypeConverters in both directions.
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
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.RideService

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RideServiceDao_RideServiceDatabase_Impl(
  __db: RoomDatabase,
) : RideServiceDao {
  private val __db: RoomDatabase

  private val __jsonTypeConverters: JsonTypeConverters = JsonTypeConverters()

  private val __insertAdapterOfRideService: EntityInsertAdapter<RideService>

  init {
    this.__db = __db
    // REPLACE overwrites a row whose id already exists, and nullif(?, 0) turns an id of 0 into
    // NULL so SQLite assigns a fresh AUTOINCREMENT id: id 0 inserts a new row, while id 5 replaces
    // row 5.
    this.__insertAdapterOfRideService = object : EntityInsertAdapter<RideService>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `RideService` (`id`,`selectedFareIndex`,`name`,`serviceName`,`options`,`isCustom`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Parameter indexes 1 to 6 follow the column order in createQuery, so changing one without
      // the other stores fields in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: RideService) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.selectedFareIndex.toLong())
        statement.bindText(3, entity.name)
        val _tmpServiceName: String? = entity.serviceName
        if (_tmpServiceName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpServiceName)
        }
        val _tmp: String = __jsonTypeConverters.fromFareList(entity.options)
        statement.bindText(5, _tmp)
        // true binds 1, false binds 0, and null binds NULL.
        val _tmp_1: Int? = entity.isCustom?.let { if (it) 1 else 0 }
        if (_tmp_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmp_1.toLong())
        }
      }
    }
  }

  /**
   * Runs as a write inside a transaction, blocking the caller until the insert finishes.
   */
  public override fun insertRideService(rideService: RideService): Unit = performBlocking(__db,
      false, true) { _connection ->
    __insertAdapterOfRideService.insert(_connection, rideService)
  }

  public override fun getRideServiceFlow(): Flow<List<RideService>> {
    val _sql: String = "Select * from rideservice"
    // Emits the list when collected and queries again whenever rideservice is invalidated, such as
    // after an insert or a delete.
    return createFlow(__db, false, arrayOf("rideservice")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSelectedFareIndex: Int = getColumnIndexOrThrow(_stmt, "selectedFareIndex")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfServiceName: Int = getColumnIndexOrThrow(_stmt, "serviceName")
        val _columnIndexOfOptions: Int = getColumnIndexOrThrow(_stmt, "options")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _result: MutableList<RideService> = mutableListOf()
        while (_stmt.step()) {
          val _item: RideService
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSelectedFareIndex: Int
          _tmpSelectedFareIndex = _stmt.getLong(_columnIndexOfSelectedFareIndex).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpServiceName: String?
          if (_stmt.isNull(_columnIndexOfServiceName)) {
            _tmpServiceName = null
          } else {
            _tmpServiceName = _stmt.getText(_columnIndexOfServiceName)
          }
          val _tmpOptions: List<Fare>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfOptions)
          // options is NOT NULL in the schema, so it is read without a null check and parsed back
          // into Fares.
          _tmpOptions = __jsonTypeConverters.toFareList(_tmp)
          val _tmpIsCustom: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfIsCustom)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          }
          // Any nonzero value reads as true, so a stored 2 gives true, and NULL stays null.
          _tmpIsCustom = _tmp_1?.let { it != 0 }
          _item = RideService(_tmpId,_tmpSelectedFareIndex,_tmpName,_tmpServiceName,_tmpOptions,_tmpIsCustom)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a row conversion throws.
        _stmt.close()
      }
    }
  }

  /**
   * There is no WHERE clause, so every row is removed; one step executes the delete.
   */
  public override fun deleteAllRideServices(): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM rideservice"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * This list is empty because the converter is created in the field above rather than supplied
     * to the database builder.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
