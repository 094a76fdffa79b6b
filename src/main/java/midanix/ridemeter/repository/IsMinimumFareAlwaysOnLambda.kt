/*
 * Writes the captured boolean to the minimum-fare-always-on preference of a mutable preferences
 * snapshot when invoked, replacing any earlier value.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

class IsMinimumFareAlwaysOnLambda(@JvmField val isMinimumFareAlwaysOn: Boolean) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs.set(DataStoreRepository.Companion.PreferencesKeys.MINIMUM_FARE_ALWAYS_ON, isMinimumFareAlwaysOn)
    }
}
