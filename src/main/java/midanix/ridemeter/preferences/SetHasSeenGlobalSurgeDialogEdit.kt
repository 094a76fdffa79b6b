/*
 * Returns a deferred preferences edit that stores the global surge dialog flag once a caller
 * applies it.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys

fun setHasSeenGlobalSurgeDialogEdit(hasSeen: Boolean): suspend (MutablePreferences) -> Unit {
    return { it[PreferencesKeys.HAS_SEEN_GLOBAL_SURGE_DIALOG] = hasSeen }
}
