/*
 * Returns a deferred preferences edit storing the fare index; setSelectedRideServiceEdit writes
 * this same key too.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys

fun setSelectedFareIndexEdit(index: Int): suspend (MutablePreferences) -> Unit {
    return { it[PreferencesKeys.SELECTED_FARE_INDEX] = index }
}
