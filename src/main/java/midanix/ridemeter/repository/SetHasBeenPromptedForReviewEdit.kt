/*
 * Sets the HAS_BEEN_PROMPTED_FOR_REVIEW flag to the given Boolean, so passing false clears an
 * earlier true.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setHasBeenPromptedForReviewEdit(preferences: MutablePreferences, hasBeenPrompted: Boolean) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.HAS_BEEN_PROMPTED_FOR_REVIEW] = hasBeenPrompted
}
