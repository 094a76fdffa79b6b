/*
 * A DataStore edit transform that records the current onboarding step.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences
import midanix.ridemeter.screens.onboarding.OnboardingStep

internal class SetOnboardingCurrentStepEdit(
  private val step: OnboardingStep,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    // Only the step's name string is stored, so reading it back needs a step with that same name.
    preferences[DataStoreRepository.Companion.PreferencesKeys.ONBOARDING_CURRENT_STEP] = step.name
  }
}
