package midanix.ridemeter.ride

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.Screen
import midanix.ridemeter.deprecated.oldmeterridescreen.GpsService
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.FareRepository
import midanix.ridemeter.screens.permissions.PermissionRequestDialog
import midanix.ridemeter.screens.MeterNavGraph
import midanix.ridemeter.screens.MeterViewModel
import midanix.ridemeter.screens.MeterViewModelFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Start Ride through the nav graph: it fetches the city's fares from the
 * server at the first GPS fix, a fare is chosen and its details shown, the rider's QR code is made
 * by the server, and Start starts the GPS service (the old one: the riding-screen flag is off) and
 * opens the riding screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartRideTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun waitForTag(tag: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun chooseAFareSeeItsDetailsShowTheQrCodeAndStart() {
        Ride.init()
        Ride.signIn()
        Ride.grantLocation()
        runBlocking(Dispatchers.IO) {
            DataStoreRepository.getInstance().setSelectedFare(null)
            FareRepository.getInstance().upsertFare(Ride.fare())  // the driver's custom fare
        }
        compose.setContent {
            val meter: MeterViewModel = viewModel(factory = MeterViewModelFactory())
            val navController = rememberNavController()
            MeterNavGraph(meter, navController, Screen.StartRide)
            PermissionRequestDialog(navController)
        }
        waitForTag("start_ride_screen")
        Ride.drive(0.0)
        waitForTag("fare_item_0")

        // Choose the fare (without Pro one custom fare shows); its details list its rates
        compose.onNodeWithTag("fare_item_0", useUnmergedTree = true).performClick()
        waitForTag("fare_selected_icon_0")
        compose.onNodeWithTag("fare_details_icon_0", useUnmergedTree = true).performClick()
        waitForTag("fare_details_dialog")
        val selected = runBlocking { DataStoreRepository.getInstance().getSelectedFare()!! }
        // Its name stands in the list and as the dialog's title
        assertEquals(2, compose.onAllNodesWithText(selected.displayName!!).fetchSemanticsNodes().size)
        compose.onNodeWithTag("fare_details_dialog").assertExists()
        compose.onNodeWithText("Cancel").performClick()

        // The rider's QR code for a trip request
        compose.onNodeWithTag("qr_code_button", useUnmergedTree = true).performClick()
        waitForTag("trip_request_qr_code")
        compose.onNodeWithText("Cancel").performClick()

        // Start: the GPS service starts and the riding screen opens
        compose.onNodeWithTag("start_meter_button", useUnmergedTree = true).performClick()
        waitForTag("riding")
        val started = generateSequence { shadowOf(app).nextStartedService }.mapNotNull { it.component?.className }.toList()
        assertTrue(started.toString(), GpsService::class.java.name in started)
    }
}
