/*
 * Keeps a history of places. Each PlaceHistoryItem row holds an id, an optional name, place ID and
 * formatted address, a coordinate, and the created_at and last_used_at longs. Inserts replace a
 * conflicting row whole, while updateLastUsedAt changes only one row's last_used_at, which
 * reorders the list from getAllItems. getAllItems is a Flow that rebuilds the list each time the
 * table changes, and every write suspends on a write transaction.
 */
package midanix.ridemeter.sql

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.PlaceHistoryItem

/**
 * Room DAO for the `PlaceHistoryItem` table in the AppDatabase. The coordinate is stored as JSON
 * text through the shared converter.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PlaceHistoryItemDao_AppDatabase_Impl(
  __db: RoomDatabase,
) : PlaceHistoryItemDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPlaceHistoryItem: EntityInsertAdapter<PlaceHistoryItem>

  /**
   * The same instance encodes the coordinate on insert and decodes it in getAllItems.
   */
  private val __jsonTypeConverters: JsonTypeConverters = JsonTypeConverters()
  init {
    this.__db = __db
    this.__insertAdapterOfPlaceHistoryItem = object : EntityInsertAdapter<PlaceHistoryItem>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `PlaceHistoryItem` (`id`,`name`,`placeID`,`coordinate`,`created_at`,`last_used_at`,`formattedAddress`) VALUES (?,?,?,?,?,?,?)"

      // Optional text fields are bound as SQL NULL when they are null. The coordinate and both
      // timestamps are always bound with values.
      protected override fun bind(statement: SQLiteStatement, entity: PlaceHistoryItem) {
        statement.bindText(1, entity.id)
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpName)
        }
        val _tmpPlaceID: String? = entity.placeID
        if (_tmpPlaceID == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpPlaceID)
        }
        statement.bindText(4, __jsonTypeConverters.fromLatLng(entity.coordinate))
        statement.bindLong(5, entity.created_at)
        statement.bindLong(6, entity.last_used_at)
        val _tmpFormattedAddress: String? = entity.formattedAddress
        if (_tmpFormattedAddress == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpFormattedAddress)
        }
      }
    }
  }

  public override suspend fun insert(item: PlaceHistoryItem): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPlaceHistoryItem.insert(_connection, item)
  }

  /**
   * Changes only last_used_at and leaves name, coordinate and created_at as stored. An itemId with
   * no matching row changes nothing and raises no error.
   */
  public override suspend fun updateLastUsedAt(itemId: String, timestamp: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE PlaceHistoryItem SET last_used_at = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // timestamp goes to the first ?, the SET, and itemId to the second, the WHERE. Swapping them
      // would write the id text into last_used_at and match on a number.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 2
      _stmt.bindText(_argIndex, itemId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override fun getAllItems(): Flow<List<PlaceHistoryItem>> {
    // Puts the most recently used items first, counts a NULL last_used_at as 0, and breaks ties by
    // newer created_at. For example, A used at 500 and created at 200, B used at 500 and created
    // at 300, and C never used sort as B, A, C.
    val _sql: String =
        "SELECT * FROM PlaceHistoryItem ORDER BY COALESCE(last_used_at, 0) DESC, created_at DESC"
    return createFlow(__db, false, arrayOf("PlaceHistoryItem")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPlaceID: Int = getColumnIndexOrThrow(_stmt, "placeID")
        val _columnIndexOfCoordinate: Int = getColumnIndexOrThrow(_stmt, "coordinate")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "last_used_at")
        val _columnIndexOfFormattedAddress: Int = getColumnIndexOrThrow(_stmt, "formattedAddress")
        val _result: MutableList<PlaceHistoryItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaceHistoryItem = PlaceHistoryItem(
              id = _stmt.getText(_columnIndexOfId),
              name = if (_stmt.isNull(_columnIndexOfName)) null else _stmt.getText(_columnIndexOfName),
              placeID = if (_stmt.isNull(_columnIndexOfPlaceID)) null else
                  _stmt.getText(_columnIndexOfPlaceID),
              coordinate = __jsonTypeConverters.toLatLng(_stmt.getText(_columnIndexOfCoordinate)),
              created_at = _stmt.getLong(_columnIndexOfCreatedAt),
              last_used_at = _stmt.getLong(_columnIndexOfLastUsedAt),
              formattedAddress = if (_stmt.isNull(_columnIndexOfFormattedAddress)) null else
                  _stmt.getText(_columnIndexOfFormattedAddress))
          _result.add(_item)
        }
        // The finished list is the block's result, so an empty table emits an empty list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
