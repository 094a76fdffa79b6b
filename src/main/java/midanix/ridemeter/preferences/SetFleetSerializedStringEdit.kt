/*
 * Builds a suspend preferences edit that stores the given fleet string or clears it.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys

fun setFleetSerializedStringEdit(fleetSerializedString: String?): suspend (MutablePreferences) -> Unit {
    return { mutablePreferences ->
        val key = PreferencesKeys.FLEET_SERIALIZED
        // Null removes the key rather than storing a value, so later reads find no entry.
        if (fleetSerializedString == null) {
            mutablePreferences.remove(key)
        } else {
            mutablePreferences[key] = fleetSerializedString
        }
    }
}
