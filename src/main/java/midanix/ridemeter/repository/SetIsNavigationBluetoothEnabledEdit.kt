/*
 * Saves the enabled flag under IS_NAVIGATION_BLUETOOTH_ENABLED, replacing whatever value that key
 * held before.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setIsNavigationBluetoothEnabledEdit(preferences: MutablePreferences, enabled: Boolean) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.IS_NAVIGATION_BLUETOOTH_ENABLED] = enabled
}
