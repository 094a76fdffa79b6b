/*
 * Returns a deferred preferences edit storing the Int mute state exactly as given, with no range
 * check here.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys

fun setNavigationMuteStateEdit(muteState: Int): suspend (MutablePreferences) -> Unit {
    return { it[PreferencesKeys.NAVIGATION_MUTE_STATE] = muteState }
}
