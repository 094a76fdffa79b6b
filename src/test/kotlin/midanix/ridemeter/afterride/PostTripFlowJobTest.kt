package midanix.ridemeter.afterride

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import midanix.ridemeter.screens.posttripflow.PostTripFlowScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 11: the post-trip flow after a meter ride, step by step, against the local server. */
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
}
