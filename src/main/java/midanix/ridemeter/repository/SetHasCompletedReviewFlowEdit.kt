/*
 * Writes the given Boolean under HAS_COMPLETED_REVIEW_FLOW, replacing the previous flag in either
 * direction.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setHasCompletedReviewFlowEdit(preferences: MutablePreferences, hasCompleted: Boolean) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.HAS_COMPLETED_REVIEW_FLOW] = hasCompleted
}
