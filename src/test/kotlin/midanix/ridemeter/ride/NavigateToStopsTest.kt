/*
 * Drives MeterRidingSheetViewModel and SdkNavigationViewModel side by side, with Pro switched on
 * and two stops in MeterRidingRepository. It checks both navigation choices. Choosing the in-app
 * navigator makes the navigation model emit a destinations effect with both stops and then start
 * guidance. Choosing Google Maps makes the sheet emit an effect whose waypoints MapNavigationUtil
 * turns into a Maps intent. Effects are gathered from each model's viewEffects on the main
 * dispatcher, so they only arrive while Ride.settle idles the main looper. The sheet must end the
 * first navigation before the second start.
 */
package midanix.ridemeter.ride

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.util.MapNavigationUtil
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.riding.RidingOptionDialog
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewEffect
import midanix.ridemeter.screens.ridingv2.bottomsheet.meter.MeterRidingSheetViewModel
import midanix.ridemeter.screens.ridingv2.sdknavigation.SdkNavigationViewEffect
import midanix.ridemeter.screens.ridingv2.sdknavigation.SdkNavigationViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Navigate to the ride's stops (a Pro feature), in the app through the Navigation SDK
 * (the navigator gets the stops as destinations and starts guidance) or in Google Maps through its
 * directions intent.
 */
@RunWith(RobolectricTestRunner::class)
class NavigateToStopsTest {
    /**
     * Uses the id as both the name and the address stem, so stop "B" gets the address "B street".
     * The Maps check at the end looks for that address.
     */
    private fun stop(id: String, lat: Double, lng: Double) =
        PlaceHistoryItem(id = id, name = id, placeID = null, coordinate = ApiService.LatLng(lat, lng), formattedAddress = "$id street")

    /**
     * Collects on Dispatchers.Main, which Robolectric runs on the main looper, so the list only
     * grows while that looper is idled.
     */
    private fun effects(model: midanix.ridemeter.screens.base.BaseViewModel<*>) = mutableListOf<BaseViewEffect>().also { list ->
        CoroutineScope(Dispatchers.Main).launch { model.viewEffects.collect { list += it } }
    }

    @Test
    fun stopsGoToTheInAppNavigatorOrToGoogleMaps() {
        Ride.init()
        Ride.selectFare(Ride.fare())
        // Pro is forced on, because navigating to stops needs it.
        runBlocking { DataStoreRepository.getInstance().setMeterProOverride(true) }
        // The Boolean result is ignored. The call only waits until the subscription repository
        // reflects the override before the sheet reads it.
        Ride.settle { SubscriptionRepository.getInstance().isMeterProEnabled.value }
        val repository = MeterRidingRepository.getInstance().apply { resetRepository() }
        // The stops are stored before the sheet model is created and initialized.
        repository.setNavigationStops(listOf(stop("A", 52.52, 13.40), stop("B", 52.50, 13.45)))
        val sheet = MeterRidingSheetViewModel.Factory().create(ViewModel::class.java) as MeterRidingSheetViewModel
        sheet.initialize()
        val navigation = SdkNavigationViewModel.Factory(RidingMode.METER).create(ViewModel::class.java) as SdkNavigationViewModel
        // The SDK is marked ready before any confirm, so the navigation model can act on the
        // stops.
        navigation.onGoogleSdkNavigationReady()
        // Collection starts before any click, so every effect the clicks emit is gathered.
        val sheetEffects = effects(sheet)
        val navigationEffects = effects(navigation)

        // In the app: the navigator is given both stops and guidance starts
        sheet.onStartNavigationClicked()
        // Start does not navigate at once; it first asks which app to use.
        assertEquals(RidingOptionDialog.NAVIGATE, sheet.uiState.value.ridingOptionDialog)
        sheet.onNavigationOptionConfirmed(NavigationApp.METER)
        assertTrue(Ride.settle { navigationEffects.any { it is SdkNavigationViewEffect.MeterNavStartGuidance } })
        // The latest destinations effect is taken, because several may have been emitted.
        val destinations = navigationEffects.filterIsInstance<SdkNavigationViewEffect.MeterNavSetDestinations>().last()
        assertEquals(2, destinations.waypoints.size)
        assertTrue(sheet.uiState.value.isNavigationActive)
        // Ends the in-app navigation, so the second start begins from an inactive state.
        sheet.onNavigationEndClicked()

        // In Google Maps: its directions intent with the last stop as destination
        sheet.onStartNavigationClicked()
        sheet.onNavigationOptionConfirmed(NavigationApp.GOOGLE_MAPS)
        assertTrue(Ride.settle { sheetEffects.any { it is RidingSheetViewEffect.OpenGoogleMapsNavigation } })
        // A real activity is needed to start the Maps intent, and its shadow records the intent
        // instead of launching it.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        MapNavigationUtil.openGoogleMaps(activity, sheetEffects.filterIsInstance<RidingSheetViewEffect.OpenGoogleMapsNavigation>().single().waypoints)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.google.android.apps.maps", intent.`package`)
        // The space in "B street" appears as "+" in the encoded query. The data string is also the
        // failure message.
        assertTrue(intent.dataString!!, intent.dataString!!.contains("destination=B+street"))
    }
}
