package midanix.ridemeter.ride

import kotlinx.coroutines.runBlocking
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.screens.ridingv2.EstimateRidingRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 14: plan a trip from its stops and get the upfront price from the server's estimate (the
 * stubs/ server answers estimate_v2), then save it as a trip.
 */
@RunWith(RobolectricTestRunner::class)
class EstimateTripTest {
    private val repository by lazy { Ride.init(); EstimateRidingRepository.getInstance() }
    private val fare = Ride.fare(minimumFare = 0f)

    private fun stop(id: String, lat: Double, lng: Double) =
        PlaceHistoryItem(id = id, name = id, placeID = null, coordinate = ApiService.LatLng(lat, lng), formattedAddress = "$id street")

    @After
    fun tearDown() = repository.resetRepository()

    @Test
    fun twoStopsGiveAnUpfrontPriceThatCanBeSaved() = runBlocking {
        Ride.useLocalServer()
        repository.setStartFromCurrentLocation(false)
        repository.setNavigationStops(listOf(stop("A", 52.52, 13.40), stop("B", 52.50, 13.45)))

        assertTrue(repository.getEstimatedTrip(fare))
        val estimate = repository.estimatedTrip.value!!
        val price = TripCostCurrencyAmount.fromTripPreview(estimate)
        assertTrue("the estimate has a price", price.minorUnits > 0)
        assertEquals(2, repository.estimatedTripWaypoints.value.size)

        assertNotNull(repository.saveEstimatedTrip())
    }

    @Test
    fun oneStopIsNotEnoughToEstimate() = runBlocking {
        repository.setStartFromCurrentLocation(false)
        repository.setNavigationStops(listOf(stop("A", 52.52, 13.40)))
        assertFalse(repository.getEstimatedTrip(fare))
    }
}
