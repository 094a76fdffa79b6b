/*
 * Removes the stored onboarding step and quiz selections from a mutable preferences snapshot,
 * which resets onboarding progress; a key that is already absent is simply skipped.
 */
package midanix.ridemeter.repository

import androidx.datastore.preferences.core.MutablePreferences

class ClearOnboardingProgressLambda() {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(DataStoreRepository.Companion.PreferencesKeys.ONBOARDING_CURRENT_STEP)
        preferences.remove(DataStoreRepository.Companion.PreferencesKeys.ONBOARDING_QUIZ_SELECTIONS)
    }
}
