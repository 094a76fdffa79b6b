/*
 * Defines the one-off effect asking the UI to open a fleet onboarding URL.
 */
package midanix.ridemeter.screens.scheduledtab

import midanix.ridemeter.screens.base.BaseViewEffect

sealed class ScheduledTabViewEffects : BaseViewEffect() {
    data class OpenFleetOnboardingUrl(val url: String) : ScheduledTabViewEffects()
}
