/*
 * Stores the chosen navigation app as the string from its name property under the default
 * navigation app key, overwriting any earlier choice.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences
import midanix.ridemeter.models.NavigationApp

class SetDefaultNavigationAppLambda(@JvmField val navigationApp: NavigationApp) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs.set(DataStoreRepository.Companion.PreferencesKeys.DEFAULT_NAVIGATION_APP, navigationApp.name)
    }
}
