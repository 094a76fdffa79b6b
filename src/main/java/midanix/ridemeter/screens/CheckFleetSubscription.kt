/*
 * Refreshes entitlements, then writes into the caller's state whether the fleet subscription
 * warning should show, logging an analytics event at each step.
 */
package midanix.ridemeter.screens

import androidx.compose.runtime.MutableState

import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.SubscriptionRepository

internal suspend fun checkFleetSubscription(showScreen: MutableState<Boolean?>) {
    AnalyticsRepository.getInstance().track("fleet_subscription_check_started")
    // The access flag is read only after a successful refresh, so a failed refresh never consults
    // it.
    val refreshed = SubscriptionRepository.getInstance().refreshEntitlements()
    if (refreshed) {
        AnalyticsRepository.getInstance().track("fleet_subscription_check_success")
        val hasAccess = SubscriptionRepository.getInstance().isPremiumFleetEnabled.value
        // The warning screen is shown only when premium fleet access is missing
        showScreen.value = !hasAccess
        if (!hasAccess) {
            AnalyticsRepository.getInstance().track("fleet_subscription_warning_show")
        }
    } else {
        AnalyticsRepository.getInstance().track("fleet_subscription_error")
        // When the refresh fails, the warning stays hidden instead of being shown on unknown
        // status.
        showScreen.value = false
    }
}
