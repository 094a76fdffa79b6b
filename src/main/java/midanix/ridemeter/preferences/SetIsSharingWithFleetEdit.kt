/*
 * Returns a deferred preferences edit saving whether fleet sharing is on, overwriting any earlier
 * stored value.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys

fun setIsSharingWithFleetEdit(isSharingWithFleet: Boolean): suspend (MutablePreferences) -> Unit {
    return { it[PreferencesKeys.IS_SHARING_WITH_FLEET] = isSharingWithFleet }
}
