package midanix.ridemeter.screens.onboarding

import android.Manifest
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.repository.PermissionResult
import midanix.ridemeter.repository.PermissionResultState
import midanix.ridemeter.screens.onboarding.notificationreminder.OnboardingReminderManager

/**
 * Collects permission results and navigates to next step when notification permission is granted.
 */
private class PermissionResultCollector(
    private val viewModel: OnboardingViewModel
) : FlowCollector<PermissionResult?> {

    /**
     * PENDING results and other permissions are ignored, so only a final notification answer acts.
     */
    override suspend fun emit(result: PermissionResult?) {
        // Only handle notification permission results
        if (result == null || result.permission != Manifest.permission.POST_NOTIFICATIONS || result.state == PermissionResultState.PENDING) {
            return
        }

        val isGranted = result.state == PermissionResultState.GRANTED
        val state = viewModel.uiState.value

        // A result that arrives after the user has left the notifications step is dropped, so it
        // cannot advance some other step.
        if (state.currentStep != OnboardingStep.PERMISSION_NOTIFICATIONS) {
            return
        }

        // Reminders are scheduled only on a grant, before moving on.
        if (isGranted) {
            // Permission granted - schedule notification reminders and proceed
            OnboardingReminderManager.getInstance().scheduleReminders()
            viewModel.onNextStep()
        } else {
            // Permission denied - save "enable" as the choice
            val updatedAnswers = viewModel.uiState.value.quizSelections.toMutableMap()
            // Editing a copy leaves the current state's map untouched until updateUiState replaces
            // it.
            updatedAnswers[OnboardingStep.PERMISSION_NOTIFICATIONS] =
                QuizSelection.PermissionChoice("enable")

            // Update state without navigating away
            viewModel.updateUiState {
                it.copy(quizSelections = updatedAnswers)
            }
        }
    }
}
