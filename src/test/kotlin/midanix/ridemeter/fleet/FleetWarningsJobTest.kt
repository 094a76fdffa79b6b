/*
 * Checks the fleet warnings through MeterViewModel and FleetSubscriptionWarningViewModel. A driver
 * in a fleet without Premium Fleet sees the subscription warning, a recheck leaves it in place,
 * and leaving the fleet clears it. An owner sees no warning but gets delete and contact buttons.
 * Each test signs in first and waits on state rather than on drawn UI.
 */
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
 * The fleet warnings. A driver whose fleet is not on a Premium Fleet plan is warned (the
 * gate stays: rechecking without a purchase keeps the warning) and may leave; the owner is not
 * warned by the app and gets delete and contact instead; no payout warning without fleet payouts.
 */
@RunWith(RobolectricTestRunner::class)
class FleetWarningsJobTest {
    @Before
    fun setUp() {
        Fleet.signIn()
    }


    @Test
    fun aDriverOfAnUnpaidFleetIsWarnedAndMayLeave() {
        // Created by another account, so the signed-in user joins as a driver.
        Fleet.joinInApp(Fleet.Remote().createFleet("Harbour Cabs").getString("join_code"))
        val meter = Fleet.meter()
        awaitUntil(state = { meter.uiState.value }) { meter.uiState.value.fleetData != null && meter.uiState.value.isFleetSubscriptionWarningVisible }
        // Payouts were never enabled for this fleet, so no payout warning may show.
        assertFalse(meter.uiState.value.isFleetFinancialOnboardingWarningVisible)

        val warning = FleetSubscriptionWarningViewModel.Factory().create(FleetSubscriptionWarningViewModel::class.java)
        awaitUntil { warning.uiState.value.leaveFleetButton.isVisible && !warning.uiState.value.deleteFleetButton.isVisible }
        warning.uiState.value.recheckButton.onClick?.invoke()
        awaitUntil { !warning.uiState.value.recheckButton.isLoading }
        // Gives any state change from the recheck time to arrive, so the next wait does not pass
        // on the earlier visible state alone.
        Thread.sleep(300)
        awaitUntil { meter.uiState.value.isFleetSubscriptionWarningVisible }

        warning.uiState.value.leaveFleetButton.onClick?.invoke()
        // The dialog's confirm handler is returned as a function and called at once, in place of a
        // tap on confirm.
        warning.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics()()
        awaitUntil { !meter.uiState.value.isFleetSubscriptionWarningVisible }
        assertNull(Fleet.fleetOrNull())
    }

    @Test
    fun theOwnerIsNotWarnedAndMayDelete() {
        runBlocking {
            // The signed-in account creates the fleet itself, so it is the owner. check throws if
            // the request fails.
            check(ApiService.getInstance().createFleet().isSuccessful)
            FleetRepository.getInstance().fetchFleet()
        }
        val meter = Fleet.meter()
        awaitUntil(state = { meter.uiState.value }) { meter.uiState.value.fleetData != null }
        // Gives a warning that would appear only after the fleet data arrives time to show up
        // before the check that it stays hidden.
        Thread.sleep(300)
        awaitUntil { !meter.uiState.value.isFleetSubscriptionWarningVisible }
        val warning = FleetSubscriptionWarningViewModel.Factory().create(FleetSubscriptionWarningViewModel::class.java)
        awaitUntil { warning.uiState.value.deleteFleetButton.isVisible && warning.uiState.value.contactUsButton.isVisible }
        assertFalse(warning.uiState.value.leaveFleetButton.isVisible)
    }
}
