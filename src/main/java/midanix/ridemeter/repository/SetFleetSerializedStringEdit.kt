/*
 * Stores or clears the serialized fleet string under FLEET_SERIALIZED, depending on whether the
 * caller passes a value.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setFleetSerializedStringEdit(preferences: MutablePreferences, fleetSerializedString: String?) {
    // Null removes the key entirely, so later reads find no entry rather than a stored empty
    // string.
    if (fleetSerializedString == null) {
        preferences.remove(DataStoreRepository.Companion.PreferencesKeys.FLEET_SERIALIZED)
    } else {
        preferences[DataStoreRepository.Companion.PreferencesKeys.FLEET_SERIALIZED] = fleetSerializedString
    }
}
