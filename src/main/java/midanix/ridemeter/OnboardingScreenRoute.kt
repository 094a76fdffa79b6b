/*
 * Serializable route holding an optional onboarding step, null by default.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable
import midanix.ridemeter.screens.onboarding.OnboardingStep

@Serializable
class OnboardingScreenRoute(
    val step: OnboardingStep? = null,
)
