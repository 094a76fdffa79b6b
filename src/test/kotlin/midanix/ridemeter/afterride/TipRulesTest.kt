/*
 * Drives TipOptionsViewModel directly against the local server, with AfterRide supplying the
 * signed-in user, a finished trip, and the server and local copies of that trip. Each test signs
 * in, waits until the view model has loaded its tip options, and then acts on it. It polls with
 * awaitUntil until the tip fee appears on, or leaves, the server trip before asserting. Minor-unit
 * totals are divided by 100 to compare with the server's major-unit fee price.
 */
package midanix.ridemeter.afterride

import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.screens.base.tipoptions.TipOptionsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tip rules: percentages of the total before tips, custom amounts, no tip, a refused write. */
@RunWith(RobolectricTestRunner::class)
class TipRulesTest {
    /**
     * Builds the view model through its Factory for the given trip id.
     */
    private fun tipViewModel(tripId: String) = TipOptionsViewModel.Factory(tripId).create(TipOptionsViewModel::class.java)

    /**
     * Price of the trip's tip fee on the server. It is null when the trip is missing or has no
     * tip, and singleOrNull also gives null if there are two tips.
     */
    private fun serverTip(tripId: String) = AfterRide.serverTrip(tripId)?.fees?.singleOrNull { it.isTip }?.price

    @Test
    fun percentagesAreTakenFromTheTotalBeforeTipsSoTheyDoNotCompound() {
        AfterRide.signIn()
        val trip = AfterRide.finishedTrip()
        // Every expected tip is computed from this pre-tip total in minor units, so 20% of 2500
        // cents is 500 cents, which is 5.00 on the server.
        val beforeTips = TripCostCurrencyAmount.fromTrip(trip, false, includeTips = false).minorUnits
        val viewModel = tipViewModel(trip.client_id)
        // Five chips are expected, and index 1 is the 10% chip.
        awaitUntil { viewModel.uiState.value.tipOptions.size == 5 }
        val tenPercent = CurrencyAmount((beforeTips * 0.10).toLong(), "USD").format()
        assertEquals("10% ($tenPercent)", viewModel.uiState.value.tipOptions[1].text.resolve(AfterRide.context))

        viewModel.onTipPercentageClicked(20)
        awaitUntil { serverTip(trip.client_id) != null }
        assertEquals(beforeTips * 20 / 100 / 100.0, serverTip(trip.client_id)!!.toDouble(), 0.001)

        // The existing tip is updated, still from the total before tips.
        viewModel.onTipPercentageClicked(10)
        // Right after the click the 20% tip is still on the server, so the wait is for a smaller
        // value rather than just any tip.
        awaitUntil { serverTip(trip.client_id)?.toDouble()?.let { it < beforeTips * 20 / 100 / 100.0 } == true }
        assertEquals(beforeTips * 10 / 100 / 100.0, serverTip(trip.client_id)!!.toDouble(), 0.001)
    }

    @Test
    fun aQuickSecondTapOnATipChipAddsNoSecondTip() {
        AfterRide.signIn()
        val trip = AfterRide.finishedTrip()
        val viewModel = tipViewModel(trip.client_id)
        awaitUntil { viewModel.uiState.value.tipOptions.size == 5 }

        // Two clicks with no looper run between them stand for a double tap.
        viewModel.onTipPercentageClicked(15)
        viewModel.onTipPercentageClicked(15)
        awaitUntil { AfterRide.serverTrip(trip.client_id)?.fees.orEmpty().any { it.isTip } }
        // Keeps waiting after the first tip appears, so a late second write would have time to
        // land before the count.
        idleFor(3_000)
        assertEquals(1, AfterRide.serverTrip(trip.client_id)?.fees.orEmpty().count { it.isTip })
        // The local copy of the trip must also hold exactly one tip.
        assertEquals(1, AfterRide.localTrip(trip.client_id).fees.orEmpty().count { it.isTip })
    }

    @Test
    fun aCustomTipIsKeptInMinorUnitsAndNoTipRemovesIt() {
        AfterRide.signIn()
        val trip = AfterRide.finishedTrip()
        val viewModel = tipViewModel(trip.client_id)
        awaitUntil { viewModel.uiState.value.tipOptions.isNotEmpty() }

        // The amount is in minor units: 350 is 3.50 dollars.
        viewModel.onCustomTipConfirmed(350)
        awaitUntil { serverTip(trip.client_id) != null }
        assertEquals(3.5f, serverTip(trip.client_id))
        awaitUntil { viewModel.uiState.value.formattedTipAmount == "$3.50" }

        // A percentage of 0 is the no-tip choice.
        viewModel.onTipPercentageClicked(0)
        awaitUntil { AfterRide.serverTrip(trip.client_id)?.fees?.none { it.isTip } == true }
    }

    @Test
    fun aTipTheServerRefusesLeavesTheTripWithoutTipAndTheChipsUsable() {
        AfterRide.signIn()
        // Never uploaded: the server knows no such trip.
        val trip = AfterRide.finishedTrip(upload = false)
        val viewModel = tipViewModel(trip.client_id)
        awaitUntil { viewModel.uiState.value.tipOptions.isNotEmpty() }

        viewModel.onTipPercentageClicked(15)
        // Gives the refused write time to come back. Afterwards every chip must be enabled again
        // and no tip stored locally.
        idleFor(3_000)
        assert(viewModel.uiState.value.tipOptions.all { it.isEnabled })
        assertNull(AfterRide.localTrip(trip.client_id).fees?.firstOrNull { it.isTip })
    }
}
