/*
 * Checks that a fleet which pays its drivers out makes the meter screen show a Stripe setup
 * warning. Both the warning's button and the onboarding item reached from tab_support must start
 * Stripe Connect onboarding. Progress is read from MeterViewModel's state and from Robolectric's
 * captured log, where each onboarding leaves one account-session line.
 */
package midanix.ridemeter.fleet

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.screens.MeterActivity
import midanix.ridemeter.screens.MeterViewModel
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The payout warning: a driver of a fleet that pays its drivers out is asked to set up
 * Stripe. Its button, and Settings' "Complete Stripe setup", open Stripe Connect's onboarding (the
 * stand-in), which asks the server for an account session.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class FleetPayoutWarningTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Counts captured StripeConnect log lines that report a created account session. Each
     * onboarding opened adds one, so the test expects 1 and then 2.
     */
    private fun accountSessions() = ShadowLog.getLogsForTag("StripeConnect").count { "account session created" in it.msg }

    /**
     * Waits up to 15 seconds for a node with the tag to exist in the semantics tree, then returns
     * it. waitUntil throws if the time runs out.
     */
    private fun node(tag: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }.let { rule.onNodeWithTag(tag) }

    @Test
    fun aDriverOfAFleetThatPaysOutIsAskedToSetUpStripe() {
        Fleet.signIn()
        val owner = Fleet.Remote()
        val fleet = owner.createFleet()
        Fleet.joinInApp(fleet.getString("join_code"))
        Fleet.setPremiumFleet(true)
        // The owner turns on driver payouts, which is what makes the driver's app ask for Stripe
        // setup.
        owner.api("fleet/update_fleet", JSONObject().put("fleet", JSONObject().put("fleet_id", fleet.getString("fleet_id"))
            .put("finances", JSONObject().put("driver_payouts_enabled", true))))
        // Both repositories are refreshed before the activity starts, so the activity reads the
        // payout flag and the Stripe state at once.
        runBlocking {
            FleetRepository.getInstance().fetchFleet()
            ProfileRepository.getInstance().fetchStripeFinancialInfo()
        }
        val activity = Robolectric.buildActivity(MeterActivity::class.java).setup().get()
        val meter = ViewModelProvider(activity)[MeterViewModel::class.java]
        awaitUntil(state = { meter.uiState.value }) { meter.uiState.value.isFleetFinancialOnboardingWarningVisible }
        assertTrue(meter.uiState.value.fleetFinancialOnboardingUrl!!.contains("/stripe/onboarding"))
        // Premium Fleet is on, so only the payout warning may show.
        assertFalse(meter.uiState.value.isFleetSubscriptionWarningVisible)

        node("stripe_setup_button").performClick()
        awaitUntil { accountSessions() == 1 }
        meter.dismissFleetFinancialOnboardingWarning()
        awaitUntil { !meter.uiState.value.isFleetFinancialOnboardingWarningVisible }

        node("tab_support").performClick()
        // Scrolled into view first, because the item may sit below the fixed 891dp screen.
        node("stripe_onboarding_list_item").performScrollTo().performClick()
        awaitUntil { accountSessions() == 2 }
    }
}
