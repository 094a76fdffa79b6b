/*
 * Checks TripCostCurrencyAmount.fromTrip and two currency helpers on hand-built Fare and Trip
 * values, with no server or database. The fare and trip helpers fix one base case of 19.00
 * metered. Each test varies a single input: the minimum fare, surge, tax and fees, wait intervals,
 * distance rounding and tiers, or a receipt. Results are compared in minor units, so 19.00 is
 * 1900.
 */
package midanix.ridemeter.data

import java.util.Currency
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.models.DistanceTier
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Fee
import midanix.ridemeter.models.ReceiptInfo
import midanix.ridemeter.models.ReceiptLineItem
import midanix.ridemeter.models.Trip
import midanix.ridemeter.models.WaitInterval
import midanix.ridemeter.receipt.CurrencyCodeFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The fare a trip is charged: base + distance + time (+ wait), raised to the minimum fare, then
 * fees and tax, all scaled by surge, as TripCostCurrencyAmount.fromTrip computes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TripCostCurrencyAmountTest {

    // base 3 + safe ride fee 1, 2 per km, 0.5 per minute, minimum fare 25, in USD.
    private fun fare(
        minimumFare: Float = 25f,
        taxRate: Float = 0f,
        distanceRounding: Float? = null,
        distanceTiers: List<DistanceTier>? = null,
        surge: Float = 1f,
    ) = Fare(
        base = 3f, minuteRate = 0.5f, safeRideFee = 1f, minimumFare = minimumFare, metric = true,
        distanceRate = 2f, distanceRounding = distanceRounding, taxRate = taxRate,
        currencyCode = "USD", distanceTiers = distanceTiers,
    ).also { it.surge = surge }

    // 5 km in 10 minutes: 4 + 10 + 5 = 19.00 before minimum fare, fees and tax.
    private fun trip(
        fare: Fare?,
        meters: Float = 5000f,
        fees: List<Fee> = emptyList(),
        waits: List<WaitInterval> = emptyList(),
        receipt: ReceiptInfo? = null,
    ) = Trip(
        meters = meters, endDate = 1_000_600L, startDate = 1_000_000L, fareInfo = fare, fees = fees,
        trip_wait_intervals = waits, encoded_polyline_locations = null, is_from_trip_estimate = false,
        receipt_info = receipt, client_id = "trip-1",
    )

    /**
     * minimumFareOn and includeTips both default to true here. Tests pass false to drop the
     * minimum-fare raise or the tip fees.
     */
    private fun cost(trip: Trip, minimumFareOn: Boolean = true, includeTips: Boolean = true) =
        TripCostCurrencyAmount.fromTrip(trip, minimumFareOn, includeTips = includeTips)

    @Test
    fun baseDistanceAndTimeAddUpAndTheMinimumFareRaisesShortRides() {
        // The minimum of 10.00 is below the metered 19.00, so 19.00 stands.
        val cheap = trip(fare(minimumFare = 10f))
        assertEquals(1900L, cost(cheap).minorUnits)
        assertEquals("USD", cost(cheap).currencyCode)
        assertFalse(cost(cheap).isDefaultValuesDueToError)

        val belowMinimum = trip(fare(minimumFare = 25f))
        assertEquals(2500L, cost(belowMinimum).minorUnits)
        // The base cost is the raised fare, so fees and tax would be added to 25.00, not to 19.00.
        assertEquals(2500L, cost(belowMinimum).baseCostWithoutFeesOrTaxMinorUnits)
        // With the minimum fare switched off the metered 19.00 stands.
        assertEquals(1900L, cost(belowMinimum, minimumFareOn = false).minorUnits)
    }

    @Test
    fun surgeScalesTheMeteredFareAndTheMinimumFare() {
        // 19.00 × 1.5 = 28.50, which is above the surged minimum of 10 × 1.5 = 15.00.
        assertEquals(2850L, cost(trip(fare(minimumFare = 10f, surge = 1.5f))).minorUnits)
        // 25 minimum at surge 1.5 is 37.50.
        assertEquals(3750L, cost(trip(fare(minimumFare = 25f, surge = 1.5f))).minorUnits)
    }

    @Test
    fun taxCoversTheFareAndTaxableFeesOnlyAndTipsCanBeLeftOut() {
        val fees = listOf(
            Fee(memo = "Airport", price = 2f, taxable = true),
            Fee(memo = "Cleaning", price = 3f, taxable = false),
            Fee(memo = "Tip", price = 4f, taxable = false, isTip = true),
        )
        val amount = cost(trip(fare(minimumFare = 10f, taxRate = 10f), fees = fees))
        // (19 + 2) taxed at 10% = 2.10; 19 + 2 + 3 + 4 + 2.10 = 30.10.
        assertEquals(3010L, amount.minorUnits)
        // The base cost leaves out all fees and the tax.
        assertEquals(1900L, amount.baseCostWithoutFeesOrTaxMinorUnits)

        val withoutTip = cost(trip(fare(minimumFare = 10f, taxRate = 10f), fees = fees), includeTips = false)
        // This is 30.10 less the 4.00 tip. The tax stays 2.10 because the tip is not taxable.
        assertEquals(2610L, withoutTip.minorUnits)
    }

    @Test
    fun waitTimeIsChargedAtTheIntervalsRateInsteadOfTheTimeRate() {
        // Two of the ten minutes are a wait at 0.25 per minute: 4 + 10 + 8 x 0.5 + 2 x 0.25.
        val waits = listOf(WaitInterval("w1", 1_000_100, 1_000_220, 0.25f))
        // The trip runs from 1_000_000 to 1_000_600, which is 600 seconds. The wait from 1_000_100
        // to 1_000_220 is 120 seconds, or 2 minutes: 4 + 10 + 4 + 0.5 = 18.50.
        assertEquals(1850L, cost(trip(fare(minimumFare = 10f), waits = waits)).minorUnits)
    }

    @Test
    fun distanceIsRoundedDownToTheIncrementAndPricedByTier() {
        // 1.9 km rounded down to 1.75 km at 2 per km = 3.50; 4 + 3.50 + 5 = 12.50.
        assertEquals(1250L, cost(trip(fare(minimumFare = 0f, distanceRounding = 0.25f), meters = 1900f)).minorUnits)
        // 12 km: 5 × 2 + 5 × 1.5 + 2 × 1 = 19.50; 4 + 19.50 + 5 = 28.50.
        val tiers = listOf(DistanceTier(10f, 1f), DistanceTier(5f, 1.5f))
        // The tiers are given with the highest start first. Each reads as a starting km and a
        // rate, and the first 5 km keep the fare's 2 per km.
        assertEquals(2850L, cost(trip(fare(minimumFare = 0f, distanceTiers = tiers), meters = 12_000f)).minorUnits)
    }

    @Test
    fun theReceiptTotalWinsAndAMissingFareGivesTheErrorState() {
        // The receipt total of 42.00 replaces the metered 25.00.
        val receipt = ReceiptInfo(
            id = "r1", line_items = emptyList(), metadata_titles = emptyList(), title = "Receipt",
            total = ReceiptLineItem("Total", 4200L),
        )
        val fees = listOf(Fee(memo = "Tip", price = 5f, taxable = false, isTip = true))
        assertEquals(4200L, cost(trip(fare(), receipt = receipt, fees = fees)).minorUnits)
        // Without tips, the 5.00 tip fee is taken off the receipt total: 4200 − 500 = 3700.
        assertEquals(3700L, cost(trip(fare(), receipt = receipt, fees = fees), includeTips = false).minorUnits)

        val broken = cost(trip(fare = null))
        // A trip with no fare gives a zero amount flagged as an error instead of throwing.
        assertTrue(broken.isDefaultValuesDueToError)
        assertEquals(0L, broken.minorUnits)
    }

    @Test
    fun aTotalOfMillionsKeepsEveryMinorUnit() {
        // 1,234,567.89 is 123,456,789 cents; a Float would round it to a multiple of 8.
        assertEquals(123_456_789L, CurrencyAmount.fromMajorUnits(1_234_567.89, "USD").minorUnits)
    }

    @Test
    fun aMissingCurrencyGivesTheDefaultCode() {
        // The null emission is mapped to USD instead of dropped, so there is one code out for each
        // value in.
        val codes = runBlocking { CurrencyCodeFlow(flowOf(Currency.getInstance("EUR"), null)).toList() }
        assertEquals(listOf("EUR", "USD"), codes)
    }
}
