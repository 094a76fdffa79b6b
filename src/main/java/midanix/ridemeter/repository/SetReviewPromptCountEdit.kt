/*
 * A DataStore edit transform that overwrites the review prompt count with the given value rather
 * than incrementing the stored count.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class SetReviewPromptCountEdit(
  private val count: Int,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.REVIEW_PROMPT_COUNT] = count
  }
}
