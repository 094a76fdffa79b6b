/*
 * Writes the given Long timestamp under FIRST_LOGIN_TIME, overwriting any value already stored
 * there.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setFirstLoginTimeEdit(preferences: MutablePreferences, timestamp: Long) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.FIRST_LOGIN_TIME] = timestamp
}
