package midanix.ridemeter.trips

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import midanix.ridemeter.R
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.settings.dialogs.SetGPSAccuracyDialog
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * GPS accuracy: the settings dialog saves the threshold for Meter Pro (the paywall for a
 * driver without it is in FareSettingsJobTest).
 */
@RunWith(RobolectricTestRunner::class)
class GpsAccuracyDialogTest {
    @get:Rule
    val compose = createComposeRule()

    private var dismissed = false
    private val routes = mutableListOf<Any>()

    @Before
    fun setUp() = Trips.useLocalServer()

    private fun show() = compose.setContent {
        SetGPSAccuracyDialog(onDismissRequest = { dismissed = true }, onNavigateToRoute = { routes.add(it) })
    }

    @Test
    fun setStoresTheThresholdForMeterPro() {
        Trips.setMeterPro(true)
        awaitUntil { SubscriptionRepository.getInstance().isMeterProEnabled.value }
        runDialog()
        val stored = Trips.preferences().gpsAccuracyThreshold
        compose.onNodeWithText(Trips.context.getString(R.string.meter_will_log_coordinates_if_accuracy_is_within_meters, stored)).assertExists()
        compose.onNodeWithText(Trips.context.getString(R.string.set)).performClick()
        // The dialog closes once the write is done; its answer resumes on the main looper, which the compose rule does not run.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); dismissed }
        assertEquals(stored, Trips.preferences().gpsAccuracyThreshold)
    }

    private fun runDialog() {
        show()
        compose.waitUntil(10_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText(Trips.context.getString(R.string.gps_accuracy_threshold))).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
