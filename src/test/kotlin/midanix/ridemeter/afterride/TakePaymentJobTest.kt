package midanix.ridemeter.afterride

import android.content.Context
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
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.repository.MeterPayRepository
import midanix.ridemeter.screens.meterpay.MeterPayView
import midanix.ridemeter.screens.tripoptions.TripOptionsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 13: taking payment through the Square app's charge intent, and Tap to Pay. */
@RunWith(RobolectricTestRunner::class)
class TakePaymentJobTest {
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

        compose.waitUntil(20_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals("com.squareup.pos.action.CHARGE", intent.action)
        val total = TripCostCurrencyAmount.fromTrip(AfterRide.localTrip(trip.client_id), false)
        assertEquals(total.minorUnits.toInt(), intent.getIntExtra("com.squareup.pos.TOTAL_AMOUNT", -1))
        assertEquals("USD", intent.getStringExtra("com.squareup.pos.CURRENCY_CODE"))
    }

    @Test
    fun tapToPayGetsItsPaymentIntentFromTheServerAndFailsWithoutAReader() {
        AfterRide.signIn()
        val trip = AfterRide.finishedTrip()
        val total = TripCostCurrencyAmount.fromTrip(trip, false).minorUnits

        val intent = runBlocking { MeterPayRepository.getInstance().createPaymentIntentForTapToPay(total, "USD", trip.client_id) }
        assertNotNull(intent?.clientSecret)

        // This machine has no NFC reader: discovery fails and the dialog offers to try again.
        compose.setContent { MeterPayView(trip.client_id, total, onDismiss = {}) }
        val failed = context.getString(R.string.ttp_payment_failed)
        compose.waitUntil(20_000) { compose.onAllNodesWithText(failed).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(context.getString(R.string.ttp_button_try_again)).assertExists()
    }
}
