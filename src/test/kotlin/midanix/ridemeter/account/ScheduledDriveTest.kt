/*
 * Launches MeterActivity and taps through its Compose UI by test tag for a fleet owner with
 * Premium Fleet. Two rides are booked and claimed through the repository first. The first is
 * started from the Scheduled tab and stepped through start, arrive, pick up, arrive at the stop,
 * continue and drop off to the trip options screen. The second is then unassigned from the ride's
 * options. Every tap waits for its node first, so the sequence follows the screen's own timing.
 */
package midanix.ridemeter.account

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.ScheduledRideRepository
import midanix.ridemeter.screens.MeterActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A claimed ride started from the Scheduled tab is driven on the v2 riding screen's
 * scheduled sheet through its Fleet Engine steps (one stop) to the trip overview; a second claimed
 * ride is unassigned from the sheet's options.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ScheduledDriveTest {
    /**
     * The rule is empty because the content comes from the activity launched in the test.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Developer overrides are cleared between two main-looper drains, after work from the test has
     * run and before the next test.
     */
    @After fun finishMainWork() {
        drainMainLooper()
        clearDeveloperOverrides()
        drainMainLooper()
    }

    /**
     * Waits up to 20 seconds for any node with the tag. It searches the unmerged tree so that tags
     * on children of merged nodes are found.
     */
    private fun waitFor(tag: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(tag: String) {
        waitFor(tag)
        rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    @Test
    fun drivesAClaimedRideToTheTripOverviewAndUnassignsAnother() {
        val fleet = signInFleetOwnerWithPremiumFleet()
        val first = bookRide(fleet.fleet_id, stops = listOf(place("Chinatown", 37.7941, -122.4078)))
        val second = bookRide(fleet.fleet_id, riderPhone = "+12015550124")
        runBlocking {
            listOf(first, second).forEach { ScheduledRideRepository.getInstance().acceptScheduledRide(it.id) }
            // This is set before the activity is launched.
            DataStoreRepository.getInstance().setAuthenticated(true)
        }
        // use closes the scenario when the block ends, including when a tap fails.
        ActivityScenario.launch(MeterActivity::class.java).use { scenario ->
            tap("tab_scheduled_rides")
            tap("scheduled_tab_1")
            tap("scheduled_ride_action_${first.id}")
            // arrived_button appears twice: once at pickup, then at the single stop before
            // continuing.
            listOf("start_trip_button", "arrived_button", "pick_up_button", "arrived_button", "continue_trip_button", "drop_off_button")
                .forEach(::tap)
            waitFor("trip_options_screen")
            // Closing the overview returns to the Scheduled tab.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            tap("scheduled_tab_1")
            tap("scheduled_ride_${second.id}")
            tap("option_item_unassign_scheduled")
            tap("scheduled_riding_unassign_confirmation_dialog_confirm_button")
            // After the unassign, the ride is expected to offer claiming again, so the test ends
            // once that button can be tapped.
            tap("claim_ride_button")
        }
    }
}
