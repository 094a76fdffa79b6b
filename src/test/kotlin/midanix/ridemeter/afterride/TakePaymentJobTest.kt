/*
 * Covers each payment route the trip options offer. Square and PayPal Here are checked by the
 * intent the activity starts, Venmo by its QR screen text, and Tap to Pay by the server's payment
 * intent and the failure shown when the device has no NFC reader. `createAndroidComposeRule` hosts
 * the content in a real `ComponentActivity`, whose Robolectric shadow records the activities it
 * starts. `choosePayment` renders the trip options for a trip, opens the payment options and taps
 * the named option. Each test signs in a new driver and creates its own finished trip first. The
 * routes reached through the trip options also turn on Meter Pro.
 */
package midanix.ridemeter.afterride

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.MeterPayRepository
import midanix.ridemeter.screens.meterpay.MeterPayView
import midanix.ridemeter.screens.tripoptions.TripOptionsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Taking payment through the Square and PayPal Here apps' intents, a Venmo QR code, and Tap to Pay. */
@RunWith(RobolectricTestRunner::class)
class TakePaymentJobTest {
    /**
     * A real activity is needed here so that the activities it starts can be read from its shadow.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun waitForTag(tag: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun squareGetsAChargeIntentForTheTripTotal() {
        AfterRide.signIn()
        AfterRide.setMeterPro(true)
        val trip = AfterRide.finishedTrip()
        compose.setContent { TripOptionsScreen(rememberNavController(), trip.client_id, tipEnabled = true, onBack = {}) }
        waitForTag("payment_options_list_item")

        compose.onNodeWithTag("payment_options_list_item").performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Square").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Square").performClick()

        // Waits with `peek`, which leaves the recorded start in place.
        compose.waitUntil(20_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        // `next` removes the recorded start so it can be inspected.
        val intent = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals("com.squareup.pos.action.CHARGE", intent.action)
        // The total comes from the stored trip; for the 2-mile, 10-minute USD fare it is 12.00, or
        // 1200 minor units.
        val total = TripCostCurrencyAmount.fromTrip(AfterRide.localTrip(trip.client_id), false)
        // The default of -1 makes a missing extra fail against the expected total.
        assertEquals(total.minorUnits.toInt(), intent.getIntExtra("com.squareup.pos.TOTAL_AMOUNT", -1))
        assertEquals("USD", intent.getStringExtra("com.squareup.pos.CURRENCY_CODE"))
    }

    private fun choosePayment(option: String, trip: midanix.ridemeter.models.Trip) {
        compose.setContent { TripOptionsScreen(rememberNavController(), trip.client_id, tipEnabled = true, onBack = {}) }
        waitForTag("payment_options_list_item")
        compose.onNodeWithTag("payment_options_list_item").performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText(option).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(option).performClick()
    }

    @Test
    fun payPalHereGetsAnInvoiceForTheTripTotal() {
        AfterRide.signIn()
        AfterRide.setMeterPro(true)
        // The PayPal Here app is installed
        val app = ComponentName("com.paypal.here", "com.paypal.here.TakePayment")
        shadowOf(context.packageManager).apply {
            // Registers an activity for the PayPal Here package so the package manager finds an
            // installed app.
            addActivityIfNotPresent(app)
            // The VIEW filter on the `paypalhere` scheme makes the app's intent resolve to the
            // activity registered above.
            addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("paypalhere") })
        }
        choosePayment("PayPal Here", AfterRide.finishedTrip())

        // PayPal Here is launched with a plain start, not for a result; `data!!` fails the test if
        // no URI was sent.
        val uri = shadowOf(compose.activity).nextStartedActivity.data!!
        assertEquals("paypalhere://takePayment/v2", "${uri.scheme}://${uri.host}${uri.path}")
        val invoice = uri.getQueryParameter("invoice")!!
        // The invoice text is the assertion message, so a failure shows the JSON. The trip totals
        // 12.00: base 5.00, plus 2 miles at 1.00, plus 10 minutes at 0.50.
        assertTrue(invoice, "\"unitPrice\":12.0" in invoice && "\"currencyCode\":\"USD\"" in invoice)
    }

    @Test
    fun venmoShowsItsQrCodeWithTheDriversUsernameAndTotal() {
        AfterRide.signIn()
        AfterRide.setMeterPro(true)
        // The profile update runs on IO and finishes before the Venmo screen is opened.
        runBlocking(Dispatchers.IO) { ProfileRepository.getInstance().updateProfile(venmoUserNameChange = "ride-driver") }
        choosePayment("Venmo", AfterRide.finishedTrip())

        // Builds the expected title from the same resource and formatter as the screen, so the
        // check does not depend on locale formatting. Here 1200 minor units of USD is 12.00.
        val title = context.getString(R.string.venmo_me, CurrencyAmount(1200, "USD").format())
        compose.waitUntil(20_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(context.getString(R.string.username, "ride-driver")).assertExists()
    }

    @Test
    fun tapToPayGetsItsPaymentIntentFromTheServerAndFailsWithoutAReader() {
        AfterRide.signIn()
        val trip = AfterRide.finishedTrip()
        // The total comes from the uploaded trip that `finishedTrip` returns.
        val total = TripCostCurrencyAmount.fromTrip(trip, false).minorUnits

        // Calls the repository directly to confirm the server issues a payment intent with a
        // client secret before any reader is involved.
        val intent = runBlocking { MeterPayRepository.getInstance().createPaymentIntentForTapToPay(total, "USD", trip.client_id) }
        assertNotNull(intent?.clientSecret)

        // This machine has no NFC reader: discovery fails and the dialog offers to try again.
        compose.setContent { MeterPayView(trip.client_id, total, onDismiss = {}) }
        // The failure text is read from resources, so the check follows the current locale.
        val failed = context.getString(R.string.ttp_payment_failed)
        compose.waitUntil(20_000) { compose.onAllNodesWithText(failed).fetchSemanticsNodes().isNotEmpty() }
        // Both the failure message and the retry button must be present.
        compose.onNodeWithText(context.getString(R.string.ttp_button_try_again)).assertExists()
    }

    @Test
    fun tapToPayFromTripOptionsEndsOnTheNoReaderFailure() {
        AfterRide.signIn()
        AfterRide.setMeterPro(true)
        val trip = AfterRide.finishedTrip()
        compose.setContent { TripOptionsScreen(rememberNavController(), trip.client_id, tipEnabled = true, onBack = {}) }
        // Tap to Pay has its own list item in the trip options, separate from the payment options
        // list.
        waitForTag("tap_to_pay_list_item")
        compose.onNodeWithTag("tap_to_pay_list_item").performScrollTo().performClick()

        // This waits for the literal English message naming the missing reader, then checks the
        // localized failure and retry texts.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("This device has no Tap to Pay reader").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(context.getString(R.string.ttp_payment_failed)).assertExists()
        compose.onNodeWithText(context.getString(R.string.ttp_button_try_again)).assertExists()
    }
}
