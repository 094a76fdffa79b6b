/*
 * Opens the override dialog the way the settings screen does, then checks the flag two ways:
 * through the shared RemoteConfigRepository, and through where a new meter riding view model
 * navigates. The dialog view model is built only once the settings state shows its dialog. The
 * completed trip stays in the MeterRidingRepository singleton, so both endOfRide calls see the
 * same trip and differ only by the flag.
 */
package midanix.ridemeter.trips

import kotlinx.coroutines.runBlocking
import midanix.ridemeter.PostTripFlowScreenRoute
import midanix.ridemeter.TripOptionsScreenRoute
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.remoteconfigoverridedialog.RemoteConfigOverrideDialogViewModel
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import midanix.ridemeter.screens.ridingv2.RidingViewModel
import midanix.ridemeter.screens.settings.SettingsDialogState
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Developer options: overriding the post-trip flag in the Remote Config dialog sends the
 * end of a metered ride to the post-trip flow; clearing the overrides brings back trip options.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigOverrideTest {
    private val flag = "android_enable_post_trip_flow"

    @Test
    fun overridingThePostTripFlagChangesWhereAMeterRideEnds() {
        Trips.signIn()
        val settings = settingsViewModel()
        settings.row("remote_config_override_list_item").onClick!!.invoke()
        awaitUntil { settings.uiState.value.settingDialog == SettingsDialogState.REMOTE_CONFIG_OVERRIDE }
        val dialog = Trips.viewModel<RemoteConfigOverrideDialogViewModel>(RemoteConfigOverrideDialogViewModel.Factory())
        awaitUntil { dialog.uiState.value.overrides.any { it.key == flag } }
        val config = RemoteConfigRepository.getInstance()
        // With no override the flag reads false, so the true read later can only come from the
        // override.
        assertFalse(config.getBoolean(flag))

        dialog.onOverrideToggled(flag, true)
        // effectiveValue is a string, so the check compares it with "true" rather than a Boolean.
        awaitUntil { dialog.uiState.value.overrides.first { it.key == flag }.let { it.isOverridden && it.effectiveValue == "true" } }
        assertTrue(config.getBoolean(flag))
        // The meter repository is a singleton kept from test to test, so it is reset before this
        // trip is completed.
        val meter = MeterRidingRepository.getInstance().apply { resetRepository() }
        runBlocking { meter.completeTripAndSave(1_000f, "", AnalyticsRepository.getInstance()) }
        // completedTrip is filled after the save, so the wait runs the main looper until it holds
        // a trip before unwrapping it.
        val trip = meter.completedTrip.also { c -> awaitUntil { c.value != null } }.value!!
        assertTrue(endOfRide().let { it is PostTripFlowScreenRoute && it.tripId == trip.client_id })

        dialog.onClearAllOverrides()
        awaitUntil { dialog.uiState.value.overrides.none { it.isOverridden } }
        assertFalse(config.getBoolean(flag))
        // The same trip now leads to trip options, whose route names the id field trip rather than
        // tripId.
        assertTrue(endOfRide().let { it is TripOptionsScreenRoute && it.trip == trip.client_id })
    }

    /** Where a riding screen opened now goes for the completed trip. */
    private fun endOfRide(): Any {
        // Each call builds a new view model under a random key, so its navigation reflects the
        // flag as it is now.
        val riding = Trips.viewModel<RidingViewModel>(RidingViewModel.Factory(RidingMode.METER))
        val effects = Trips.collected(riding.viewEffects)
        awaitUntil { effects.any { it is BaseViewEffect.NavigateToRoute } }
        // Only the first navigation effect counts; any later ones are ignored.
        return effects.filterIsInstance<BaseViewEffect.NavigateToRoute>().first().route
    }
}
