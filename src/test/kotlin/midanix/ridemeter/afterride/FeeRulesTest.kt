/*
 * Covers how `AddFeesViewModel` offers and applies fees, with and without a saved trip. With a
 * trip id, it offers quick fees only in that trip's currency, behind a leading new-fee tile. With
 * no trip and `RidingMode.METER`, it shows fees of the ride in progress: fixed fees come from the
 * selected fare, and tapped quick fees go to `MeterRidingRepository.midRideFees`, but only with
 * Meter Pro. Tests that change the shared fare or currency restore them in `finally`, because
 * those settings persist from test to test.
 */
package midanix.ridemeter.afterride

import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.FeeLineItemRepository
import midanix.ridemeter.screens.addfees.AddFeesViewModel
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The fee rules: quick fees in the trip's currency, fees of the ride in progress, the Pro gate. */
@RunWith(RobolectricTestRunner::class)
class FeeRulesTest {
    /**
     * Each quick fee gets a random id, so repeated inserts never collide.
     */
    private fun quickFee(name: String, currency: String, minorUnits: Long) = runBlocking {
        FeeLineItemRepository.getInstance().insertItem(FeeLineItem(UUID.randomUUID().toString(), name, currency, minorUnits))
    }

    /**
     * A null trip id with a riding mode selects the ride-in-progress case; a trip id with a null
     * mode selects the saved trip.
     */
    private fun viewModel(tripId: String?, mode: RidingMode?) =
        AddFeesViewModel.Factory(tripId, mode).create(AddFeesViewModel::class.java)

    @Test
    fun onlyQuickFeesInTheTripsCurrencyAreOfferedAfterTheNewFeeTile() {
        AfterRide.signIn()
        val trip = AfterRide.finishedTrip()
        quickFee("Airport", "USD", 500)
        quickFee("Maut", "EUR", 300)

        val viewModel = viewModel(trip.client_id, null)
        // Waits for more than one entry, meaning the leading tile plus at least one quick fee.
        awaitUntil { viewModel.uiState.value.quickFees.size > 1 }
        val quickFees = viewModel.uiState.value.quickFees
        // The first entry is the new-fee tile, which carries -1.0 as its amount.
        assertEquals(-1.0, quickFees.first().dollarAmount, 0.0)
        // The EUR fee is absent: a USD trip lists only "Airport" after the tile.
        assertEquals(listOf("Airport"), quickFees.drop(1).map { it.memo })
        assertEquals("$5.00", quickFees[1].formattedAmount)
    }

    @Test
    fun duringARideAnExtraFeeBelowOneDollarIsListed() {
        AfterRide.useLocalServer()
        val dataStore = DataStoreRepository.getInstance()
        // Saves the current fare so the `finally` below can put it back.
        val before = runBlocking { dataStore.userPreferencesFlow.first().selectedFare }
        // A safe-ride fee of 0.75 is below one dollar; the test checks that it is still listed.
        runBlocking { dataStore.setSelectedFare(AfterRide.usdFare().copy(safeRideFee = 0.75f)) }
        try {
            val viewModel = viewModel(null, RidingMode.METER)
            awaitUntil { viewModel.uiState.value.fixedFees.any { it.id == "safe_ride_fee_fixed" } }
            assertEquals("$0.75", viewModel.uiState.value.fixedFees.single { it.id == "safe_ride_fee_fixed" }.formattedAmount)
        } finally {
            runBlocking { dataStore.setSelectedFare(before) }
        }
    }

    @Test
    fun duringARideQuickFeesGoToTheRideAndOnlyWithMeterPro() {
        AfterRide.useLocalServer()
        quickFee("Toll", "USD", 250)
        // `midRideFees` may already hold fees, so the test compares against the count taken here
        // rather than against zero.
        val rideFees = MeterRidingRepository.getInstance().midRideFees
        val before = rideFees.value.size

        val viewModel = viewModel(null, RidingMode.METER)
        awaitUntil { viewModel.uiState.value.quickFees.any { it.memo == "Toll" } }
        val toll = viewModel.uiState.value.quickFees.first { it.memo == "Toll" }

        // Without Meter Pro the paywall comes instead.
        viewModel.onQuickFeeTapped(toll)
        // The outcome is that nothing changes, so the looper runs for a fixed time before the
        // count is checked.
        idleFor(500)
        assertEquals(before, rideFees.value.size)

        AfterRide.setMeterPro(true)
        viewModel.onQuickFeeTapped(toll)
        // With Meter Pro on, the same tap adds exactly one fee to the ride.
        awaitUntil { rideFees.value.size == before + 1 }
        val added = rideFees.value.last()
        assertEquals("Toll", added.name)
        // 250 is the stored minor-unit amount, passed through unchanged.
        assertEquals(250L, added.unitAmount)
        awaitUntil { viewModel.uiState.value.tripFees.any { it.id == added.id } }

        viewModel.onRemoveTripFee(added.id)
        // This is checked without waiting, so removal must update `midRideFees` before the call
        // returns.
        assertTrue(rideFees.value.none { it.id == added.id })
    }

    @Test
    fun aFeeDuringARideIsKeptInTheCurrencysMinorUnits() {
        AfterRide.useLocalServer()
        val currency = CurrencyRepository.getInstance()
        runBlocking { currency.setCurrencyCode("JPY") }
        // The currency changes asynchronously; the fee is added only once JPY is in effect.
        awaitUntil { currency.currency.value.currencyCode == "JPY" }
        try {
            MeterRidingRepository.getInstance().addMidRideFee("Parking", 500f)
            // Yen has no minor unit, so 500 yen is stored as 500.
            assertEquals(500L, MeterRidingRepository.getInstance().midRideFees.value.last().unitAmount)
        } finally {
            // Restores USD and waits until it is in effect, so later tests start from USD.
            runBlocking { currency.setCurrencyCode("USD") }
            awaitUntil { currency.currency.value.currencyCode == "USD" }
        }
    }
}
