/*
 * Persists the current ride and location-tracking state as JSON strings in a Preferences DataStore
 * and exposes them again as flows. Each read flow maps the latest preferences snapshot by decoding
 * the stored JSON. A read error from the store is reported and replaced by empty preferences, and
 * a decode error is reported and turned into null or false, so collectors do not receive these
 * exceptions. Each save method overwrites one key, and clearRideAndLocationState removes both keys
 * in one edit. Write failures are reported and swallowed rather than rethrown.
 */
package midanix.ridemeter.repository

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.models.LocationTrackingState
import midanix.ridemeter.models.RideState


/**
 * Declared at top level so the delegate yields a single DataStore for the "ride_state" file.
 * DataStore must not have two active instances for the same file.
 */
internal val Context.rideStateDataStore: DataStore<Preferences> by preferencesDataStore(name = "ride_state")

class RideStateDataStore(context: Context) {
  private val dataStore: DataStore<Preferences> = context.rideStateDataStore

  // ignoreUnknownKeys lets stored JSON that has extra fields still decode. encodeDefaults writes
  // fields that hold default values, so the stored text carries every field.
  private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
  }

  val rideState: Flow<RideState?> = dataStore.data
    .catch { exception ->
      SentryCrashReporter.report(exception)
      // Emitting empty preferences makes the map step find no key and produce null instead of
      // ending the flow with an error.
      emit(emptyPreferences())
    }
    .map { preferences ->
      try {
        preferences[RIDE_STATE_KEY]?.let { rideStateJson ->
          Log.d("RideStateDataStore", "Reading ride state from DataStore: $rideStateJson")
          json.decodeFromString<RideState>(rideStateJson)
        } ?: run {
          Log.d("RideStateDataStore", "No ride state found in DataStore")
          null
        }
      } catch (e: Exception) {
        SentryCrashReporter.report(e)
        SentryLogcatAdapter.e("RideStateDataStore", "Failed to decode ride state: ${e.message}", e)
        null
      }
    }

  // Follows the same pattern as rideState, except that a decode failure is only reported and not
  // logged.
  val locationState: Flow<LocationTrackingState?> = dataStore.data
    .catch { exception ->
      SentryCrashReporter.report(exception)
      emit(emptyPreferences())
    }
    .map { preferences ->
      try {
        preferences[LOCATION_STATE_KEY]?.let {
          json.decodeFromString<LocationTrackingState>(it)
        }
      } catch (e: Exception) {
        SentryCrashReporter.report(e)
        null
      }
    }

  suspend fun saveRideState(state: RideState) {
    try {
      // Encoding happens before edit, so a serialization error is caught here without touching the
      // store.
      val rideStateJson = json.encodeToString(state)
      Log.d("RideStateDataStore", "Saving ride state to DataStore: $rideStateJson")
      dataStore.edit { preferences ->
        preferences[RIDE_STATE_KEY] = rideStateJson
      }
      Log.d("RideStateDataStore", "Successfully saved ride state")
    } catch (e: Exception) {
      SentryCrashReporter.report(e)
      SentryLogcatAdapter.e("RideStateDataStore", "Failed to save ride state: ${e.message}", e)
    }
  }

  suspend fun saveLocationState(state: LocationTrackingState) {
    try {
      // Here the encoding runs inside the edit transform, so an encode failure aborts the edit and
      // the stored value stays unchanged.
      dataStore.edit { preferences ->
        preferences[LOCATION_STATE_KEY] = json.encodeToString(state)
      }
    } catch (e: Exception) {
      SentryCrashReporter.report(e)
      SentryLogger.e("Failed to save location state: ${e.message}")
    }
  }

  suspend fun clearRideAndLocationState() {
    try {
      Log.d("RideStateDataStore", "Clearing ride and location state from DataStore")
      // Both keys are removed in one transaction, so no observed snapshot shows only one of them
      // gone.
      dataStore.edit { preferences ->
        preferences.remove(RIDE_STATE_KEY)
        preferences.remove(LOCATION_STATE_KEY)
      }
      Log.d("RideStateDataStore", "Successfully cleared ride and location state")
    } catch (e: Exception) {
      SentryCrashReporter.report(e)
      SentryLogcatAdapter.e("RideStateDataStore", "Failed to clear ride state: ${e.message}", e)
    }
  }

  // Unlike the other flows, a read error here is not reported, and it simply yields false.
  val hasActiveRide: Flow<Boolean> = dataStore.data
    .catch { emit(emptyPreferences()) }
    .map { preferences ->
      try {
        // The result is true only when the key exists and its JSON decodes as a RideState.
        // Unreadable stored data counts as no active ride.
        preferences[RIDE_STATE_KEY]?.let { rideStateJson ->
          Log.d("RideStateDataStore", "Checking hasActiveRide - found ride state: $rideStateJson")
          // Decoding only validates the stored JSON; a failure counts as no active ride.
          json.decodeFromString<RideState>(rideStateJson)
          true
        } ?: run {
          Log.d("RideStateDataStore", "Checking hasActiveRide - no ride state found")
          false
        }
      } catch (e: Exception) {
        SentryCrashReporter.report(e)
        SentryLogcatAdapter.e("RideStateDataStore", "Failed to check hasActiveRide: ${e.message}", e)
        false
      }
    }

  companion object {
    /**
     * Both keys live in the same DataStore file, which is what lets the clear method remove them
     * together.
     */
    private val RIDE_STATE_KEY = stringPreferencesKey("ride_state")
    private val LOCATION_STATE_KEY = stringPreferencesKey("location_state")

    @Volatile
    private var INSTANCE: RideStateDataStore? = null

    fun getInstance(context: Context): RideStateDataStore {
      return INSTANCE ?: synchronized(this) {
        // applicationContext keeps the process-wide singleton from holding on to an Activity or
        // other short-lived context.
        INSTANCE ?: RideStateDataStore(context.applicationContext).also { INSTANCE = it }
      }
    }
  }
}
