/*
 * Persists the chosen navigation app as its name string under DEFAULT_NAVIGATION_APP, replacing
 * any earlier choice.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences

@Suppress("unused")
internal fun setDefaultNavigationApp(preferences: MutablePreferences, navigationApp: NavigationApp) {
  preferences[DataStoreRepository.Companion.PreferencesKeys.DEFAULT_NAVIGATION_APP] = navigationApp.name
}
