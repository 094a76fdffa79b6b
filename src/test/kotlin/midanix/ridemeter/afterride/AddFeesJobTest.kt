/*
 * Checks the whole quick-fee path end to end. A signed-in Pro driver has an uploaded trip and a
 * stored USD quick fee; the fees screen is rendered for that trip. Tapping the fee is confirmed by
 * polling the server's copy of the trip until the fee appears, then checking the screen.
 */
package midanix.ridemeter.afterride

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import java.util.UUID
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.repository.FeeLineItemRepository
import midanix.ridemeter.screens.addfees.AddFeesScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A quick fee tapped on the fees screen of a saved trip lands on the server's trip. */
@RunWith(RobolectricTestRunner::class)
class AddFeesJobTest {
    /**
     * This compose rule supplies the host for `setContent` and the semantics tree that `waitUntil`
     * polls.
     */
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun tappingAQuickFeeAddsItToTheTrip() {
        // Signing in and Meter Pro both come before the trip is created, because uploading the
        // trip needs a signed-in driver.
        AfterRide.signIn()
        AfterRide.setMeterPro(true)
        val trip = AfterRide.finishedTrip()
        // 500 minor units of USD is 5.00, the price checked on the server's copy of the trip.
        runBlocking { FeeLineItemRepository.getInstance().insertItem(FeeLineItem(UUID.randomUUID().toString(), "Airport", "USD", 500)) }

        compose.setContent { AddFeesScreen(trip.client_id, null, onBack = {}, navController = rememberNavController()) }
        // Quick fees load asynchronously; the test waits until the fee is on screen before tapping
        // it.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Airport").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Airport").performClick()

        // Each poll fetches the trip from the server again; the wait fails after 20 seconds.
        compose.waitUntil(20_000) { AfterRide.serverTrip(trip.client_id)?.fees?.any { it.memo == "Airport" } == true }
        assertEquals(5f, AfterRide.serverTrip(trip.client_id)!!.fees!!.single { it.memo == "Airport" }.price)
        // The fee now shows twice: as the quick fee and under "added to trip".
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Airport").fetchSemanticsNodes().size == 2 }
    }
}
