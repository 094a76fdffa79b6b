/*
 * Stores user profiles, mapping each Profile to one row of text, nullable text, 0/1 flag columns
 * and two JSON columns, fcm_tokens and driver_realtime_status. The JSON columns are encoded and
 * decoded through one JsonTypeConverters instance. Insert and update share __bindProfile for
 * parameters 1 to 14, and update adds the id as parameter 15 for its WHERE clause, so both column
 * lists must stay in the order that __bindProfile binds. Both Flows read through
 * __readProfileList, and every write suspends on a write transaction.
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
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.FCMToken
import midanix.ridemeter.models.Profile

/**
 * Room DAO for the `Profile` table in the AppDatabase. insert has no conflict strategy, so an
 * existing id aborts with a constraint error; update matches rows by id.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ProfileDao_AppDatabase_Impl(
  __db: RoomDatabase,
) : ProfileDao {
  private val __db: RoomDatabase

  /**
   * Its query is INSERT OR REPLACE, so inserting a profile whose key matches a stored row replaces
   * that whole row.
   */
  private val __insertAdapterOfProfile: EntityInsertAdapter<Profile>

  /**
   * UPDATE OR ABORT stops the statement on a constraint violation. A profile whose id is not
   * stored changes no row.
   */
  private val __updateAdapterOfProfile: EntityDeleteOrUpdateAdapter<Profile>

  /**
   * Shared by __bindProfile and __readProfileList, so fcm_tokens and driver_realtime_status are
   * written and read with matching encodings.
   */
  private val __jsonTypeConverters: JsonTypeConverters = JsonTypeConverters()
  init {
    this.__db = __db
    this.__insertAdapterOfProfile = object : EntityInsertAdapter<Profile>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `Profile` (`id`,`email`,`phone`,`full_name`,`taxi_company_name`,`has_uploaded_initial_trips`,`is_meter_pro_enabled`,`is_ad_free_enabled`,`fcm_token`,`fcm_tokens`,`venmo_username`,`driver_realtime_status`,`is_test_account`,`profile_photo_url`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Profile) {
        __bindProfile(statement, entity)
      }
    }
    this.__updateAdapterOfProfile = object : EntityDeleteOrUpdateAdapter<Profile>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `Profile` SET `id` = ?,`email` = ?,`phone` = ?,`full_name` = ?,`taxi_company_name` = ?,`has_uploaded_initial_trips` = ?,`is_meter_pro_enabled` = ?,`is_ad_free_enabled` = ?,`fcm_token` = ?,`fcm_tokens` = ?,`venmo_username` = ?,`driver_realtime_status` = ?,`is_test_account` = ?,`profile_photo_url` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Profile) {
        __bindProfile(statement, entity)
        // Parameter 15 is the WHERE id. Because SET writes the same id back, update never changes
        // a row's key.
        statement.bindText(15, entity.id)
      }
    }
  }

  /**
   * Binds the 14 columns in table order; the JSON columns go through the shared converter.
   */
  private fun __bindProfile(statement: SQLiteStatement, entity: Profile) {
    // id and email are non-null and bound directly, while every other text column goes through
    // __bindNullableText.
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.email)
    __bindNullableText(statement, 3, entity.phone)
    __bindNullableText(statement, 4, entity.full_name)
    __bindNullableText(statement, 5, entity.taxi_company_name)
    // Flags become 1L or 0L, and the reader maps any non-zero value back to true.
    statement.bindLong(6, if (entity.has_uploaded_initial_trips) 1L else 0L)
    statement.bindLong(7, if (entity.is_meter_pro_enabled) 1L else 0L)
    statement.bindLong(8, if (entity.is_ad_free_enabled) 1L else 0L)
    __bindNullableText(statement, 9, entity.fcm_token)
    // A null fcm_tokens stays SQL NULL, and only a present value is encoded to JSON.
    // driver_realtime_status follows the same rule.
    __bindNullableText(statement, 10, entity.fcm_tokens?.let { __jsonTypeConverters.fromFCMToken(it) })
    __bindNullableText(statement, 11, entity.venmo_username)
    __bindNullableText(statement, 12,
        entity.driver_realtime_status?.let { __jsonTypeConverters.fromDriverRealtimeStatus(it) })
    statement.bindLong(13, if (entity.is_test_account) 1L else 0L)
    __bindNullableText(statement, 14, entity.profile_photo_url)
  }

  /**
   * Binds NULL for a null value and text otherwise, so optional columns read back as null instead
   * of an empty string.
   */
  private fun __bindNullableText(statement: SQLiteStatement, index: Int, value: String?) {
    if (value == null) {
      statement.bindNull(index)
    } else {
      statement.bindText(index, value)
    }
  }

  public override suspend fun insert(item: Profile): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfProfile.insert(_connection, item)
  }

  /**
   * The whole list is written in one transaction, so if one insert throws, none of the list is
   * kept.
   */
  public override suspend fun insertList(item: List<Profile>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfProfile.insert(_connection, item)
  }

  /**
   * handle runs the UPDATE for this item, and the affected-row count is not returned to the
   * caller.
   */
  public override suspend fun update(item: Profile): Unit = performSuspending(__db, false, true) {
      _connection ->
    __updateAdapterOfProfile.handle(_connection, item)
  }

  public override fun getAllItems(): Flow<List<Profile>> {
    // There is no WHERE or ORDER BY, so every profile is emitted in whatever order SQLite returns.
    val _sql: String = "SELECT * FROM Profile"
    return createFlow(__db, false, arrayOf("Profile")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readProfileList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits null when no row has the given id.
   */
  public override fun getItemById(itemId: String): Flow<Profile?> {
    val _sql: String = "SELECT * FROM Profile WHERE id = ?"
    return createFlow(__db, false, arrayOf("Profile")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, itemId)
        // Reuses the list reader, so if several rows matched, only the first one read is emitted.
        __readProfileList(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every profile. Flows over Profile then re-run, and getItemById emits null.
   */
  public override suspend fun deleteAllItems(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM Profile"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Looks up every column by name before stepping, so a missing column throws before any row is
   * built.
   */
  private fun __readProfileList(_stmt: SQLiteStatement): List<Profile> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
    val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
    val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "full_name")
    val _columnIndexOfTaxiCompanyName: Int = getColumnIndexOrThrow(_stmt, "taxi_company_name")
    val _columnIndexOfHasUploadedInitialTrips: Int = getColumnIndexOrThrow(_stmt,
        "has_uploaded_initial_trips")
    val _columnIndexOfIsMeterProEnabled: Int = getColumnIndexOrThrow(_stmt, "is_meter_pro_enabled")
    val _columnIndexOfIsAdFreeEnabled: Int = getColumnIndexOrThrow(_stmt, "is_ad_free_enabled")
    val _columnIndexOfFcmToken: Int = getColumnIndexOrThrow(_stmt, "fcm_token")
    val _columnIndexOfFcmTokens: Int = getColumnIndexOrThrow(_stmt, "fcm_tokens")
    val _columnIndexOfVenmoUsername: Int = getColumnIndexOrThrow(_stmt, "venmo_username")
    val _columnIndexOfDriverRealtimeStatus: Int = getColumnIndexOrThrow(_stmt,
        "driver_realtime_status")
    val _columnIndexOfIsTestAccount: Int = getColumnIndexOrThrow(_stmt, "is_test_account")
    val _columnIndexOfProfilePhotoUrl: Int = getColumnIndexOrThrow(_stmt, "profile_photo_url")
    val _result: MutableList<Profile> = mutableListOf()
    while (_stmt.step()) {
      // The two JSON columns are decoded only when they are non-NULL, matching the binder, which
      // writes NULL for absent values.
      val _tmpFcm_tokens: FCMToken? = if (_stmt.isNull(_columnIndexOfFcmTokens)) null else
          __jsonTypeConverters.toFCMToken(_stmt.getText(_columnIndexOfFcmTokens))
      val _tmpDriver_realtime_status: ApiService.DriverRealtimeStatus? =
          if (_stmt.isNull(_columnIndexOfDriverRealtimeStatus)) null else
          __jsonTypeConverters.toDriverRealtimeStatus(_stmt.getText(_columnIndexOfDriverRealtimeStatus))
      val _item: Profile = Profile(
          id = _stmt.getText(_columnIndexOfId),
          email = _stmt.getText(_columnIndexOfEmail),
          phone = if (_stmt.isNull(_columnIndexOfPhone)) null else _stmt.getText(_columnIndexOfPhone),
          full_name = if (_stmt.isNull(_columnIndexOfFullName)) null else
              _stmt.getText(_columnIndexOfFullName),
          taxi_company_name = if (_stmt.isNull(_columnIndexOfTaxiCompanyName)) null else
              _stmt.getText(_columnIndexOfTaxiCompanyName),
          has_uploaded_initial_trips = _stmt.getLong(_columnIndexOfHasUploadedInitialTrips).toInt() != 0,
          is_meter_pro_enabled = _stmt.getLong(_columnIndexOfIsMeterProEnabled).toInt() != 0,
          is_ad_free_enabled = _stmt.getLong(_columnIndexOfIsAdFreeEnabled).toInt() != 0,
          fcm_token = if (_stmt.isNull(_columnIndexOfFcmToken)) null else
              _stmt.getText(_columnIndexOfFcmToken),
          fcm_tokens = _tmpFcm_tokens,
          venmo_username = if (_stmt.isNull(_columnIndexOfVenmoUsername)) null else
              _stmt.getText(_columnIndexOfVenmoUsername),
          driver_realtime_status = _tmpDriver_realtime_status,
          is_test_account = _stmt.getLong(_columnIndexOfIsTestAccount).toInt() != 0,
          profile_photo_url = if (_stmt.isNull(_columnIndexOfProfilePhotoUrl)) null else
              _stmt.getText(_columnIndexOfProfilePhotoUrl))
      _result.add(_item)
    }
    // An empty result gives an empty list, which getItemById turns into null.
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
