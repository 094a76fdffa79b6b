package midanix.ridemeter.screens.onboarding

import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.models.Profile

/**
 * Collects profile updates and triggers navigation to loading screen when user verifies phone.
 */
private class ProfileStepCollector(
    private val viewModel: OnboardingViewModel
) : FlowCollector<Profile?> {

    /**
     * Null profiles change nothing. Once the step has moved to the loading screen, later profile
     * emissions no longer match, so they don't navigate again.
     */
    override suspend fun emit(profile: Profile?) {
        val state = viewModel.uiState.value

        // Phone verified detection: profile is present + we're on phone screen
        if (profile != null && state.currentStep == OnboardingStep.PHONE_VERIFICATION) {
            // Navigate to loading screen
            viewModel._currentStepFlow.value =
                OnboardingStep.VALUE_PROP_CUSTOM_PLAN_LOADING
        }
    }
}
