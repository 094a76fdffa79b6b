/*
 * Writes the sharing flag under IS_SHARING_WITH_FLEET only; the FLEET_SERIALIZED entry is left
 * untouched.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setIsSharingWithFleetEdit(preferences: MutablePreferences, isSharingWithFleet: Boolean) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.IS_SHARING_WITH_FLEET] = isSharingWithFleet
}
