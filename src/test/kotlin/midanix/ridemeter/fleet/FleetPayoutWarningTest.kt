package midanix.ridemeter.fleet

import kotlinx.coroutines.runBlocking
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.fleetfinancialonboardingwarning.FleetFinancialOnboardingWarningViewModel
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 32, the payout warning: a driver of a fleet that pays its drivers out is asked to set up
 * Stripe.
 */
@RunWith(RobolectricTestRunner::class)
class FleetPayoutWarningTest {
    @Test
    fun aDriverOfAFleetThatPaysOutIsAskedToSetUpStripe() {
        Fleet.signIn()
        val owner = Fleet.Remote()
        val fleet = owner.createFleet()
        Fleet.joinInApp(fleet.getString("join_code"))
        Fleet.setPremiumFleet(true)
        owner.api("fleet/update_fleet", JSONObject().put("fleet", JSONObject().put("fleet_id", fleet.getString("fleet_id"))
            .put("finances", JSONObject().put("driver_payouts_enabled", true))))
        runBlocking {
            FleetRepository.getInstance().fetchFleet()
            ProfileRepository.getInstance().fetchStripeFinancialInfo()
        }
        val meter = Fleet.meter()
        awaitUntil(state = { meter.uiState.value }) { meter.uiState.value.isFleetFinancialOnboardingWarningVisible }
        assertTrue(meter.uiState.value.fleetFinancialOnboardingUrl!!.contains("/stripe/onboarding"))
        assertFalse(meter.uiState.value.isFleetSubscriptionWarningVisible)

        val warning = FleetFinancialOnboardingWarningViewModel.Factory().create(FleetFinancialOnboardingWarningViewModel::class.java)
        val effects = Fleet.collected(warning.viewEffects)
        awaitUntil { warning.uiState.value.leaveFleetButton.isVisible }
        warning.uiState.value.stripeSetupButton.onClick?.invoke()
        awaitUntil { BaseViewEffect.ShowStripeOnboardingFlow in effects }
        meter.dismissFleetFinancialOnboardingWarning()
        awaitUntil { !meter.uiState.value.isFleetFinancialOnboardingWarningVisible }
    }
}
