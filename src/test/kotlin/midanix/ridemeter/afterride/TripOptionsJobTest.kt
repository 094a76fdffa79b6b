/*
 * Renders TripOptionsScreen in a Compose test rule against the local server and drives it by test
 * tags and string resources. Each test signs in through AfterRide and opens the screen for a
 * freshly finished trip. It then works a tip chip, the cash payment dialog, the discount dialog or
 * the receipt email dialog, and waits up to 20 seconds for the change to reach the server trip or
 * the screen. The shown total is checked by waiting for the text that TripCostCurrencyAmount
 * formats from the local trip.
 */
package midanix.ridemeter.afterride

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.models.PaymentMethodType
import midanix.ridemeter.screens.tripoptions.TripOptionsScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The trip options after a ride, with their real view models, against the local server. */
@RunWith(RobolectricTestRunner::class)
class TripOptionsJobTest {
    /**
     * The rule hosts the screen, and its waitUntil runs frames while polling.
     */
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Sets the screen with tips enabled, then waits for the 10% chip as the sign that the tip
     * options have loaded.
     */
    private fun open(tripId: String) {
        compose.setContent { TripOptionsScreen(rememberNavController(), tripId, tipEnabled = true, onBack = {}) }
        waitForTag("tip_10_percent_button")
    }

    /**
     * Searches the unmerged tree so that tags on children merged into a parent are still found.
     */
    private fun waitForTag(tag: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Formatted total of the local trip with the minimum fare off. It is recomputed on each call,
     * so it follows the local trip once a change has synced.
     */
    private fun total(tripId: String) = TripCostCurrencyAmount.fromTrip(AfterRide.localTrip(tripId), false).format()

    @Test
    fun aTipChipPutsTheTipOnTheServerTripAndIntoTheTotal() {
        AfterRide.signIn()
        val trip = AfterRide.finishedTrip()
        open(trip.client_id)
        // Before any click the screen must show the untipped total.
        waitForText(total(trip.client_id))

        compose.onNodeWithTag("tip_10_percent_button").performClick()

        compose.waitUntil(20_000) { AfterRide.serverTrip(trip.client_id)?.fees?.any { it.isTip } == true }
        val withoutTip = TripCostCurrencyAmount.fromTrip(trip, false, includeTips = false).minorUnits
        val tip = AfterRide.serverTrip(trip.client_id)!!.fees!!.single { it.isTip }
        // The tip is 10% of the pre-tip minor units, turned into major units: 2500 cents gives
        // 2.50.
        assertEquals(withoutTip / 10 / 100.0, tip.price.toDouble(), 0.001)
        // The local trip now holds the tip, so the new total text must appear.
        waitForText(total(trip.client_id))
    }

    @Test
    fun markingTheTripPaidInCashReachesTheServer() {
        AfterRide.signIn()
        val trip = AfterRide.finishedTrip()
        open(trip.client_id)
        waitForTag("mark_as_paid_cash_list_item")

        // Scrolls first because the list item may be off screen.
        compose.onNodeWithTag("mark_as_paid_cash_list_item").performScrollTo().performClick()
        waitForTag("mark_as_paid_cash_dialog_confirm_button")
        compose.onNodeWithTag("mark_as_paid_cash_dialog_confirm_button").performClick()

        // Polls the server until is_paid is set, then checks that cash was recorded as the method.
        compose.waitUntil(20_000) { AfterRide.serverTrip(trip.client_id)?.is_paid == true }
        assertEquals(PaymentMethodType.CASH, AfterRide.serverTrip(trip.client_id)!!.payment_method)
        waitForTag("trip_paid_list_item")
    }

    @Test
    fun aPercentageDiscountLowersTheTotalOnTheServer() {
        AfterRide.signIn()
        val trip = AfterRide.finishedTrip()
        open(trip.client_id)
        waitForTag("discount_list_item")

        compose.onNodeWithTag("discount_list_item").performScrollTo().performClick()
        // The input field is found by its label text, taken from the string resource.
        waitForText(context.getString(R.string.discount_amount))
        compose.onNodeWithText(context.getString(R.string.discount_amount)).performTextInput("10")
        compose.onNodeWithText(context.getString(R.string.confirm)).performClick()

        compose.waitUntil(20_000) { AfterRide.serverTrip(trip.client_id)?.discounts?.isNotEmpty() == true }
        val discount = AfterRide.serverTrip(trip.client_id)!!.discounts!!.single()
        // Typing 10 must produce a percentage discount of 10, not a fixed amount.
        assertEquals("percentage", discount.type)
        assertEquals(10f, discount.percentage)
        waitForText(total(trip.client_id))
    }

    @Test
    fun emailingTheReceiptToastsTheAddress() {
        AfterRide.signIn()
        // Meter Pro is set on before the screen opens, because the test relies on the email
        // receipt item being offered.
        AfterRide.setMeterPro(true)
        val trip = AfterRide.finishedTrip()
        open(trip.client_id)
        waitForTag("email_receipt_list_item")

        compose.onNodeWithTag("email_receipt_list_item").performScrollTo().performClick()
        waitForText(context.getString(R.string.email))
        compose.onNodeWithText(context.getString(R.string.email)).performTextInput("rider@example.com")
        compose.onNodeWithText(context.getString(android.R.string.ok)).performClick()

        val sent = context.getString(R.string.receipt_sent_to_email, "rider@example.com")
        // Success is only visible as a toast, and ShadowToast keeps the text of the latest one.
        awaitUntil { ShadowToast.getTextOfLatestToast() == sent }
    }
}
