/*
 * Stores the given boolean under ASK_WHICH_NAVIGATION_APP_TO_USE in the caller's preferences edit,
 * replacing any earlier value.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences

@Suppress("unused")
internal fun setAskWhichNavigationAppToUse(preferences: MutablePreferences, askWhichNavigationAppToUse: Boolean) {
  preferences[DataStoreRepository.Companion.PreferencesKeys.ASK_WHICH_NAVIGATION_APP_TO_USE] = askWhichNavigationAppToUse
}
