/*
 * Stores the hash under INTERCOM_USER_HASH; the parameter is non-null, so this can replace the
 * entry but never remove it.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setIntercomUserHashEdit(preferences: MutablePreferences, hash: String) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.INTERCOM_USER_HASH] = hash
}
