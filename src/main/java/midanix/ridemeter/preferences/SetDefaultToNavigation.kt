/*
 * Saves the given boolean under DEFAULT_TO_NAVIGATION within the caller's preferences edit,
 * overwriting prior values.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences

@Suppress("unused")
internal fun setDefaultToNavigation(preferences: MutablePreferences, defaultToNav: Boolean) {
  preferences[DataStoreRepository.Companion.PreferencesKeys.DEFAULT_TO_NAVIGATION] = defaultToNav
}
