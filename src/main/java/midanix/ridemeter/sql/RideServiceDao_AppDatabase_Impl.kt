package midanix.ridemeter.sql

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.RideService

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RideServiceDao_AppDatabase_Impl(
  __db: RoomDatabase,
) : RideServiceDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRideService: EntityInsertAdapter<RideService>

  private val __jsonTypeConverters: JsonTypeConverters = JsonTypeConverters()
  init {
    this.__db = __db
    this.__insertAdapterOfRideService = object : EntityInsertAdapter<RideService>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `RideService` (`id`,`selectedFareIndex`,`name`,`serviceName`,`options`,`isCustom`) VALUES (nullif(?, 0),?,?,?,?,?)"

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
        statement.bindText(5, __jsonTypeConverters.fromFareList(entity.options))
        val _tmp: Int? = entity.isCustom?.let{ it -> if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmp.toLong())
        }
      }
    }
  }

  public override fun insertRideService(rideService: RideService): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfRideService.insert(_connection, rideService)
  }

  public override fun getRideServiceFlow(): Flow<List<RideService>> {
    val _sql: String = "Select * from rideservice"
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
          val _tmpOptions: MutableList<Fare>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfOptions)
          _tmpOptions = __jsonTypeConverters.toFareList(_tmp)
          val _tmpIsCustom: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfIsCustom)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          }
          _tmpIsCustom = _tmp_1?.let{ it -> it != 0 }
          _item = RideService(_tmpId,_tmpSelectedFareIndex,_tmpName,_tmpServiceName,_tmpOptions,_tmpIsCustom)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteAllRideServices(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM rideservice"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
