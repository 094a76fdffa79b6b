/*
 * A DataStore edit transform that stores the navigation mute state as a plain Int, with no range
 * check on the value.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNavigationMuteStateEdit(
  private val muteState: Int,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.NAVIGATION_MUTE_STATE] = muteState
  }
}
