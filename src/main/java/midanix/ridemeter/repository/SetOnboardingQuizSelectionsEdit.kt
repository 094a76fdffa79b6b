/*
 * A DataStore edit transform that stores the given string as the onboarding quiz selections
 * verbatim, without parsing or validating it.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class SetOnboardingQuizSelectionsEdit(
  private val json: String,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[DataStoreRepository.Companion.PreferencesKeys.ONBOARDING_QUIZ_SELECTIONS] = json
  }
}
