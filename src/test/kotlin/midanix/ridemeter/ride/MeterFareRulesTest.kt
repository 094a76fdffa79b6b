package midanix.ridemeter.ride

import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.deprecated.oldmeterridescreen.CostUtils
import midanix.ridemeter.models.DistanceTier
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Trip
import midanix.ridemeter.models.WaitInterval
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The rules the meter rests on: base + distance + time, wait time billed at its own rate, the
 * minimum fare, surge and distance tiers; for the old meter (CostUtils) and the new one
 * (TripCostCurrencyAmount.fromOngoingMeterRide).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MeterFareRulesTest {

    // 3.00 base, 1.00 per km, 0.50 per minute, 10.00 minimum
    private fun fare(surge: Float = 1f) = Ride.fare(surge = surge)

    private fun trip(fare: Fare, meters: Float, seconds: Long, waits: List<WaitInterval> = emptyList()) = Trip(
        meters = meters, endDate = 1_000L + seconds, startDate = 1_000L, fareInfo = fare,
        trip_wait_intervals = waits, encoded_polyline_locations = null, is_from_trip_estimate = false,
        client_id = "t",
    )

    @Test
    fun fareIsBasePlusDistancePlusTime() {
        // 3 + 5 km x 1 + 10 min x 0.5
        assertEquals(13f, CostUtils.getCost(trip(fare(), 5_000f, 600), true, null).totalCost, 0.01f)
    }

    @Test
    fun minimumFareAppliesOnlyWhenOn() {
        val shortTrip = trip(fare(), 1_000f, 60)
        assertEquals(10f, CostUtils.getCost(shortTrip, true, null).totalCost, 0.01f)
        assertEquals(4.5f, CostUtils.getCost(shortTrip, false, null).totalCost, 0.01f)
    }

    @Test
    fun surgeMultipliesTheFareAndTheMinimum() {
        assertEquals(26f, CostUtils.getCost(trip(fare(surge = 2f), 5_000f, 600), true, null).totalCost, 0.01f)
        assertEquals(20f, CostUtils.getCost(trip(fare(surge = 2f), 0f, 0), true, null).totalCost, 0.01f)
    }

    @Test
    fun waitTimeIsBilledAtItsRateAndNotAsDrivingTime() {
        // 2 of the 10 minutes are a wait at 0.25 a minute: 3 + 5 + 8 x 0.5 + 2 x 0.25
        val wait = WaitInterval("w", 1_100, 1_220, 0.25f)
        val cost = CostUtils.getCost(trip(fare(), 5_000f, 600, listOf(wait)), true, null)
        assertEquals(12.5f, cost.totalCost, 0.01f)
        assertEquals(0.5f, cost.waitCost, 0.01f)
    }

    @Test
    fun distanceTiersChangeTheRateBeyondTheirThreshold() {
        val tiered = fare().apply { distanceRate = 2f; distanceTiers = listOf(DistanceTier(5f, 1.5f)) }
        // 5 km x 2 + 3 km x 1.5
        assertEquals(14.5f, CostUtils.getDistanceCost(tiered, 8_000f), 0.01f)
        assertEquals(1.5f, CostUtils.getCurrentDistanceRate(tiered, 8f), 0.0f)
    }

    @Test
    fun ongoingMeterRideGrowsWithDistanceAndTime() {
        fun amount(meters: Float, elapsedMs: Long) = TripCostCurrencyAmount.fromOngoingMeterRide(
            meters, elapsedMs, fare(), emptyList(), null, emptyList(), false, false, emptyList(),
        )
        val start = amount(0f, 0L)
        val later = amount(5_000f, 600_000L)
        assertFalse(later.isDefaultValuesDueToError)
        assertEquals(3.0, start.toMajorUnits(), 0.01)
        assertEquals(13.0, later.toMajorUnits(), 0.01)
        // The minimum fare holds while the meter is below it
        val withMinimum = TripCostCurrencyAmount.fromOngoingMeterRide(
            1_000f, 60_000L, fare(), emptyList(), null, emptyList(), true, false, emptyList(),
        )
        assertEquals(10.0, withMinimum.toMajorUnits(), 0.01)
    }
}
