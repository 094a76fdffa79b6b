package midanix.ridemeter.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate gives one DataStore per process for "ride_state".
 */
internal val Context.rideStateDataStore: DataStore<Preferences> by preferencesDataStore(name = "ride_state")
