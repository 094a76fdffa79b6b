/*
 * Stores the Long timestamp under LAST_REVIEW_PROMPT_TIME, overwriting the previous one in
 * whatever time unit the caller uses.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setLastReviewPromptTimeEdit(preferences: MutablePreferences, timestamp: Long) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.LAST_REVIEW_PROMPT_TIME] = timestamp
}
