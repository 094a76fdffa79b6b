package midanix.ridemeter.screens.onboarding

/**
 * A non-null initialStep skips loading saved progress and scheduling reminders; null resumes from
 * saved progress instead.
 */
suspend fun OnboardingViewModel.startOnboarding(initialStep: OnboardingStep? = null) {
    if (initialStep != null) {
        _currentStepFlow.value = initialStep
        // Also handle side effects for starting at a specific step
        handleStepChange(initialStep)
        // The event name embeds the enum name, e.g.
        // "onboarding_started_at_step_PHONE_VERIFICATION".
        analyticsRepository.track("onboarding_started_at_step_${initialStep.name}")
    } else {
        loadSavedProgress()
        scheduleRemindersIfNeeded()

        analyticsRepository.track("onboarding_started")
    }
}
