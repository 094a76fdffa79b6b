package midanix.ridemeter.afterride

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.repository.MeterPayRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.posttripflow.PostTripFlowScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The post-trip flow after a meter ride, step by step, against the local server; a payment taken elsewhere arrives over Realtime. */
@RunWith(RobolectricTestRunner::class)
class PostTripFlowJobTest {
    @get:Rule
    val compose = createComposeRule()

    private fun waitForTag(tag: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun uploadThenTipThenPaymentMethodThenCashThenPaymentComplete() {
        AfterRide.signIn()
        val trip = AfterRide.finishedTrip(upload = false)
        compose.setContent { PostTripFlowScreen(rememberNavController(), trip.client_id) }

        // Upload: the server gets the ride before the tip step shows.
        waitForTag("continue_to_payment_button")
        assertNotNull(AfterRide.serverTrip(trip.client_id))

        compose.onNodeWithTag("continue_to_payment_button").performScrollTo().performClick()
        waitForTag("cash_payment_button")
        compose.onNodeWithTag("cash_payment_button").performScrollTo().performClick()
        waitForTag("confirm_cash_payment_button")
        compose.onNodeWithTag("confirm_cash_payment_button").performScrollTo().performClick()

        // The paid trip coming back ends the flow at payment complete.
        waitForTag("send_receipt_to_email_button")
        assertEquals(true, AfterRide.serverTrip(trip.client_id)!!.is_paid)
    }

    @Test
    fun paymentTakenElsewhereArrivesOverRealtimeAndCompletesTheFlow() {
        AfterRide.signIn()
        val trip = AfterRide.finishedTrip()
        compose.setContent { PostTripFlowScreen(rememberNavController(), trip.client_id) }
        waitForTag("continue_to_payment_button")
        val realtime = SupabaseRealtimeRepository.getInstance().supabase.realtime
        awaitUntil { realtime.subscriptions["realtime:trip-updates-${trip.client_id}"]?.status?.value == RealtimeChannel.Status.SUBSCRIBED }

        // The reader took the payment: the server marks the trip paid, and only Realtime tells this screen
        runBlocking {
            val pay = MeterPayRepository.getInstance()
            assertNotNull(pay.createPaymentIntentForTapToPay(1200, "USD", trip.client_id))
            assertTrue(pay.completeTerminalPayment(trip.client_id))
        }
        waitForTag("send_receipt_to_email_button")
        assertTrue(AfterRide.localTrip(trip.client_id).is_paid)
        // The reader's payment is named as such, not as cash
        compose.onNodeWithTag("payment_complete_method").assertTextEquals("Paid · Tap to Pay")
    }
}
