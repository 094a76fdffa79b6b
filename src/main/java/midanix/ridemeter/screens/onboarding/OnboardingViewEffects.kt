/*
 * Closed set of one-off onboarding effects: launching the review API and clearing input focus.
 */
package midanix.ridemeter.screens.onboarding

import midanix.ridemeter.screens.base.BaseViewEffect

sealed class OnboardingViewEffects : BaseViewEffect() {
    data object LaunchReviewApi : OnboardingViewEffects()
    data object ClearFocus : OnboardingViewEffects()
}
