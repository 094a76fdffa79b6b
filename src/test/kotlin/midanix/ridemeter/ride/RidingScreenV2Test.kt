package midanix.ridemeter.ride

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.RideState
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.RideStateDataStore
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.MeterActivity
import midanix.ridemeter.screens.ridingv2.gpsservice.GpsServiceV2
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The v2 riding screen as MeterActivity draws it: the launch prompt resumes an
 * interrupted meter ride, the riding screen starts the GPS service again, and its meter sheet
 * shows the fare growing with the fixes (3.00 base + 1.00 a km) and the time elapsed. Every option of the sheet's row
 * gets its share of it: GPS accuracy and Surge (Pro) open their dialogs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class RidingScreenV2Test {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun waitFor(tag: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** The texts of all windows, read from their semantics: the rule's finders wait for an idleness a text field's dialog never gives. */
    private fun shownTexts(): List<String> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        fun roots(view: View): List<RootForTest> = listOfNotNull(view as? RootForTest) + ((view as? ViewGroup)?.children?.flatMap { roots(it) }.orEmpty())
        fun texts(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        return windows.flatMap(::roots).flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    @Test
    fun resumedRideShowsTheMeterGrowingWithTheFixes() {
        Ride.init()
        Ride.signIn()
        Ride.grantLocation()
        val fare = Ride.fare(minuteRate = 0f, minimumFare = 0f)
        Ride.selectFare(fare)
        runBlocking {
            DataStoreRepository.getInstance().setSelectedRideService(RideService(name = "Custom", serviceName = "Taximeter", options = mutableListOf(fare)))
            DataStoreRepository.getInstance().setAuthenticated(true)
            DataStoreRepository.getInstance().setMeterProOverride(true)
            RideStateDataStore.getInstance(app).saveRideState(RideState(elapsedTimeBeforeCurrent = 42_000))
        }
        Ride.settle { SubscriptionRepository.getInstance().isMeterProEnabled.value }
        ActivityScenario.launch(MeterActivity::class.java).use {
            waitFor("resume_ride_confirmation_dialog")
            rule.onNodeWithText(app.getString(R.string.resume)).performClick()
            waitFor("riding_meter")

            // No GPS service runs: the screen asks for it, and the system starts it
            var gps: Intent? = null
            rule.waitUntil(20_000) {
                gps = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == GpsServiceV2::class.java.name }
                gps != null
            }
            val service = Robolectric.buildService(GpsServiceV2::class.java, gps).create().startCommand(0, 1)
            Ride.drive(0.0); Ride.drive(1.0); Ride.drive(2.0)
            val total = CurrencyAmount(500, "USD").format()
            rule.waitUntil(20_000) {
                rule.onAllNodes(hasTestTag("riding_sheet_title") and hasText(total), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
            // 42 s banked before the app was closed, and a few more since the ride resumed
            rule.waitUntil(20_000) {
                rule.onAllNodes(hasTestTag("riding_sheet_time"), useUnmergedTree = true).fetchSemanticsNodes().any { node ->
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text ->
                        Regex("(\\d+):(\\d\\d)").matchEntire(text.text)?.destructured?.let { (m, sec) -> m.toInt() * 60 + sec.toInt() >= 42 } == true
                    }
                }
            }

            rule.onNode(hasTestTag("option_item_gps_accuracy"), useUnmergedTree = true).performClick()
            waitFor("gps_accuracy_dialog")
            rule.onNodeWithText(app.getString(R.string.cancel)).performClick()
            rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("gps_accuracy_dialog")).fetchSemanticsNodes().isEmpty() }
            // The surge dialog holds a text field: from here the clock goes by hand
            rule.mainClock.autoAdvance = false
            rule.onNode(hasTestTag("option_item_surge"), useUnmergedTree = true).performClick()
            assertTrue(Ride.settle(20_000) { rule.mainClock.advanceTimeByFrame(); app.getString(R.string.surge_multiplier) in shownTexts() })
            service.withIntent(Intent(app, GpsServiceV2::class.java).setAction("PREPARE_STOP")).startCommand(0, 2)
            service.destroy()
        }
    }
}
