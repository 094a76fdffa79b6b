/*
 * Returns a deferred preferences edit that stores the uploaded-fares flag, overwriting any earlier
 * value under that key.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys

fun setHasUploadedFaresEdit(hasUploaded: Boolean): suspend (MutablePreferences) -> Unit {
    return { it[PreferencesKeys.HAS_UPLOADED_FARES] = hasUploaded }
}
