/*
 * Suspending extension that simply delegates to the view model's completeOnboarding.
 */
package midanix.ridemeter.screens.onboarding

suspend fun OnboardingViewModel.runCompleteOnboarding() {
    completeOnboarding()
}
