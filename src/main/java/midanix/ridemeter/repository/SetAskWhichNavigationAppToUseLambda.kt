/*
 * Writes the captured boolean to the ask-which-navigation-app preference when invoked on a mutable
 * preferences snapshot, overwriting any earlier value.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

class SetAskWhichNavigationAppToUseLambda(@JvmField val askWhichNavigationAppToUse: Boolean) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs.set(DataStoreRepository.Companion.PreferencesKeys.ASK_WHICH_NAVIGATION_APP_TO_USE, askWhichNavigationAppToUse)
    }
}
