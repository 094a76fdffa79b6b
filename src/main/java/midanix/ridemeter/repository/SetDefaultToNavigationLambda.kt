/*
 * Writes the captured boolean to the default-to-navigation preference of a mutable preferences
 * snapshot when invoked, replacing the stored value.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

class SetDefaultToNavigationLambda(@JvmField val defaultToNav: Boolean) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs.set(DataStoreRepository.Companion.PreferencesKeys.DEFAULT_TO_NAVIGATION, defaultToNav)
    }
}
