/*
 * Returns a deferred preferences edit that stores the enabled flag under MINIMUM_FARE_KEY when
 * applied.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys

fun setMinimumFareEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit {
    return { it[PreferencesKeys.MINIMUM_FARE_KEY] = enabled }
}
