package midanix.ridemeter.fleet

import kotlinx.coroutines.runBlocking
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.fleetfinancialonboardingwarning.FleetFinancialOnboardingWarningViewModel
import org.json.JSONObject
import midanix.ridemeter.screens.fleetsubscriptionwarning.FleetSubscriptionWarningViewModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 32: the fleet warnings. A driver whose fleet is not on a Premium Fleet plan is warned (the
 * gate stays: rechecking without a purchase keeps the warning) and may leave; the owner is not
 * warned by the app and gets delete and contact instead; no payout warning without fleet payouts.
 */
@RunWith(RobolectricTestRunner::class)
class FleetWarningsPendingTest {
    // Waits: (1) SubscriptionRepository runs on MainScope, so after an earlier Robolectric test in the
    // same JVM its isPremiumFleetEnabled no longer follows the Premium Fleet override; (2) the stub's
    // stripe_account/financial_info answers stripePaymentsAvailable=false, which ProfileRepository
    // stores as null, so the payout link never reaches MeterViewModel.
    @Test
    fun premiumOrDismissingHidesTheDriverWarning() {
        Fleet.joinInApp(Fleet.Remote().createFleet().getString("join_code"))
        val meter = Fleet.meter()
        awaitUntil { meter.uiState.value.isFleetSubscriptionWarningVisible }
        meter.dismissFleetSubscriptionWarning()
        awaitUntil { !meter.uiState.value.isFleetSubscriptionWarningVisible }

        val again = Fleet.meter()
        awaitUntil { again.uiState.value.isFleetSubscriptionWarningVisible }
        Fleet.setPremiumFleet(true)
        awaitUntil { !again.uiState.value.isFleetSubscriptionWarningVisible }
        assertTrue(again.uiState.value.fleetData != null)
    }

    @Test
    fun aDriverOfAFleetThatPaysOutIsAskedToSetUpStripe() {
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
