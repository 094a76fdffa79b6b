/*
 * Persists FeeLineItem rows, each holding an id, a name, a currency and a whole-number unitAmount,
 * and exposes them as a Flow sorted by name. Three adapters built in init hold the insert, delete
 * and update statements. Each write suspends through performSuspending on a write transaction, so
 * callers must run inside a coroutine. Insert replaces on conflict, while update and delete only
 * touch a row that already exists.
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
import midanix.ridemeter.models.FeeLineItem

/**
 * Room DAO for the `FeeLineItem` table in the AppDatabase. Rows are matched by id; getAllItems
 * re-runs whenever the table changes.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FeeLineItemDao_AppDatabase_Impl(
  __db: RoomDatabase,
) : FeeLineItemDao {
  private val __db: RoomDatabase

  /**
   * INSERT OR REPLACE means that inserting an item whose key conflicts with a stored row
   * overwrites that row instead of failing.
   */
  private val __insertAdapterOfFeeLineItem: EntityInsertAdapter<FeeLineItem>

  private val __deleteAdapterOfFeeLineItem: EntityDeleteOrUpdateAdapter<FeeLineItem>

  private val __updateAdapterOfFeeLineItem: EntityDeleteOrUpdateAdapter<FeeLineItem>
  init {
    this.__db = __db
    this.__insertAdapterOfFeeLineItem = object : EntityInsertAdapter<FeeLineItem>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `FeeLineItem` (`id`,`name`,`currency`,`unitAmount`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FeeLineItem) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.currency)
        statement.bindLong(4, entity.unitAmount)
      }
    }
    // Deletes by id alone, so the other fields of the passed item are ignored. An id with no
    // matching row deletes nothing.
    this.__deleteAdapterOfFeeLineItem = object : EntityDeleteOrUpdateAdapter<FeeLineItem>() {
      protected override fun createQuery(): String = "DELETE FROM `FeeLineItem` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FeeLineItem) {
        statement.bindText(1, entity.id)
      }
    }
    // UPDATE OR ABORT stops the statement on a constraint violation. SET writes the same id that
    // WHERE matches, so update cannot change an item's id, and an item whose id is not stored
    // updates nothing and inserts nothing.
    this.__updateAdapterOfFeeLineItem = object : EntityDeleteOrUpdateAdapter<FeeLineItem>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `FeeLineItem` SET `id` = ?,`name` = ?,`currency` = ?,`unitAmount` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FeeLineItem) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.currency)
        statement.bindLong(4, entity.unitAmount)
        // Parameter 5 feeds the WHERE clause and comes after the four SET values.
        statement.bindText(5, entity.id)
      }
    }
  }

  public override suspend fun insert(item: FeeLineItem): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfFeeLineItem.insert(_connection, item)
  }

  public override suspend fun update(item: FeeLineItem): Unit = performSuspending(__db, false, true) {
      _connection ->
    __updateAdapterOfFeeLineItem.handle(_connection, item)
  }

  public override suspend fun delete(item: FeeLineItem): Unit = performSuspending(__db, false, true) {
      _connection ->
    __deleteAdapterOfFeeLineItem.handle(_connection, item)
  }

  /**
   * Each emission is a fresh list in ascending name order, and an empty table gives an empty list.
   */
  public override fun getAllItems(): Flow<List<FeeLineItem>> {
    val _sql: String = "SELECT * FROM FeeLineItem ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("FeeLineItem")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfUnitAmount: Int = getColumnIndexOrThrow(_stmt, "unitAmount")
        val _result: MutableList<FeeLineItem> = mutableListOf()
        while (_stmt.step()) {
          // The constructor arguments are positional (id, name, currency, unitAmount), so they
          // must stay in the FeeLineItem parameter order.
          val _item: FeeLineItem = FeeLineItem(_stmt.getText(_columnIndexOfId),
              _stmt.getText(_columnIndexOfName), _stmt.getText(_columnIndexOfCurrency),
              _stmt.getLong(_columnIndexOfUnitAmount))
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllFeeLineItems(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM FeeLineItem"
    // use closes the statement even if step throws.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
