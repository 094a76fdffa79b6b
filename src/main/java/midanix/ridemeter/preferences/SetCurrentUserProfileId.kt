/*
 * Stores or clears the current user profile id, depending on whether one is given.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences

@Suppress("unused")
internal fun setCurrentUserProfileId(preferences: MutablePreferences, id: String?) {
  // Null removes the key entirely.
  if (id != null) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.CURRENT_USER_PROFILE_ID] = id
  } else {
    preferences.remove(DataStoreRepository.Companion.PreferencesKeys.CURRENT_USER_PROFILE_ID)
  }
}
