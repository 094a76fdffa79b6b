/*
 * Builds a trip estimate on the estimate sheet against the local server and saves it as a trip.
 * Clicking places adds navigation stops to the EstimateRidingRepository singleton. Once there are
 * two, the estimate dialog fetches the trip preview, and its price becomes the sheet title. Saving
 * and confirming stores the trip in SQLite and emits a NavigateToRoute effect carrying the trip
 * id. The second test checks that resetRepository empties mid-ride fees.
 */
package midanix.ridemeter.ride

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.resolve
import midanix.ridemeter.screens.ridingv2.EstimateRidingRepository
import midanix.ridemeter.screens.ridingv2.bottomsheet.estimate.EstimateRidingSheetViewModel
import midanix.ridemeter.sql.SqliteUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plan a trip from its stops on the estimate sheet, get the upfront price from the server's
 * estimate (estimate_v2 of the stubs/ server), and save it as a trip, which opens its trip options.
 */
@RunWith(RobolectricTestRunner::class)
class EstimateTripTest {
    private val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Uses the id for the name and the address, so the stops are told apart by id.
     */
    private fun stop(id: String, lat: Double, lng: Double) =
        PlaceHistoryItem(id = id, name = id, placeID = null, coordinate = ApiService.LatLng(lat, lng), formattedAddress = "$id street")

    @Test
    fun twoStopsGiveAnUpfrontPriceThatIsSavedAsATrip() {
        Ride.init()
        Ride.useLocalServer()
        Ride.selectFare(Ride.fare(minimumFare = 0f))
        runBlocking { DataStoreRepository.getInstance().setMeterProOverride(true) }
        assertTrue(Ride.settle { SubscriptionRepository.getInstance().isMeterProEnabled.value })
        // After the reset, the stops come only from the places clicked below, as the counts 1 and
        // 2 show.
        val repository = EstimateRidingRepository.getInstance().apply { resetRepository(); setStartFromCurrentLocation(false) }
        val sheet = EstimateRidingSheetViewModel.Factory().create(ViewModel::class.java) as EstimateRidingSheetViewModel
        sheet.initialize()
        val routes = mutableListOf<Any>()
        // The collector starts before any click, so effects emitted later are recorded in routes.
        CoroutineScope(Dispatchers.Main).launch {
            sheet.viewEffects.collect { if (it is BaseViewEffect.NavigateToRoute) routes += it.route }
        }

        sheet.onPlaceHistoryItemClicked(stop("A", 52.52, 13.40))
        // One stop is not enough: no request is sent
        assertTrue(Ride.settle { repository.navigationStops.value.size == 1 })
        // With one stop getEstimatedTrip returns false, and the test asserts no price.
        assertFalse(runBlocking { repository.getEstimatedTrip(Ride.fare()) })
        sheet.onPlaceHistoryItemClicked(stop("B", 52.50, 13.45))
        assertTrue(Ride.settle { repository.navigationStops.value.size == 2 })
        sheet.onDialogEstimateClicked()
        assertTrue(Ride.settle { repository.estimatedTrip.value != null })
        val price = TripCostCurrencyAmount.fromTripPreview(repository.estimatedTrip.value!!)
        // False shows the price was built from the preview, not from fallback defaults.
        assertFalse(price.isDefaultValuesDueToError)
        assertTrue(price.minorUnits > 0)
        // The sheet title shows the same formatted price.
        assertTrue(Ride.settle { sheet.uiState.value.title.resolve(app) == price.format() })

        // Save → confirm: the estimate is stored as a trip and its trip options open
        sheet.uiState.value.ctaButtons.single { it.testTag == "save_button" }.onClick!!()
        // Save only opens a confirm dialog; the trip is stored on confirm.
        sheet.uiState.value.generalAlertDialog!!.getOnConfirmButtonTappedWithAnalytics().invoke()
        assertTrue(Ride.settle { routes.isNotEmpty() })
        // The route type is read by reflection: its getTrip accessor returns the saved trip's id.
        val tripId = routes.single().javaClass.getMethod("getTrip").invoke(routes.single()) as String
        // The database read runs on the IO dispatcher.
        val trip = runBlocking(Dispatchers.IO) { SqliteUtils.getInstance().getTrip(tripId) }
        assertTrue(trip.is_from_trip_estimate)
        // The stored trip costs exactly the minor units of the estimate, so saving keeps the
        // upfront price.
        assertEquals(price.minorUnits, TripCostCurrencyAmount.fromTrip(trip, false).minorUnits)
    }

    @Test
    fun feesOfAnEndedEstimateTripAreNotCarriedIntoTheNextOne() {
        Ride.init()
        val repository = EstimateRidingRepository.getInstance()
        repository.addMidRideFee("Parking", 2.5f)
        // Saving or discarding the trip resets the repository for the next one
        repository.resetRepository()
        // A reset drops the 2.50 parking fee, so the next trip starts with no fees.
        assertTrue(repository.midRideFees.value.isEmpty())
    }
}
