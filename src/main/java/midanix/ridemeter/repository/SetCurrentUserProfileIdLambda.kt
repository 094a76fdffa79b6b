/*
 * Writes the captured profile id into its preference key; a null id removes the key instead, so a
 * later read finds it absent.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

class SetCurrentUserProfileIdLambda(@JvmField val id: String?) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        if (id != null) {
            prefs.set(DataStoreRepository.Companion.PreferencesKeys.CURRENT_USER_PROFILE_ID, id)
        } else {
            prefs.remove(DataStoreRepository.Companion.PreferencesKeys.CURRENT_USER_PROFILE_ID)
        }
    }
}
