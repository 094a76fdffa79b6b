package midanix.ridemeter.fleet

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.R
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.screens.MeterActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Job 29: a join-fleet link opened while the app runs (MeterActivity.onNewIntent → the nav graph's
 * deep link) opens the join-or-create screen, where the driver joins by code.
 */
@RunWith(RobolectricTestRunner::class)
class JoinFleetLinkJobTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun theJoinFleetLinkOpensTheJoinScreenAndJoins() {
        Fleet.signIn()
        val fleet = Fleet.Remote().createFleet()
        val code = fleet.getString("join_code")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val activity = Robolectric.buildActivity(MeterActivity::class.java).setup()
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("start_ride_screen")).fetchSemanticsNodes().isNotEmpty() }

        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.host.example/app/join_fleet?join_code=$code")))
        val prompt = context.getString(R.string.have_a_fleet_code_enter_it_below_to_join_a_fleet)
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(prompt)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput(code)
        rule.onNode(hasText(context.getString(R.string.join))).performClick()
        rule.waitUntil(15_000) { runBlocking { FleetRepository.getInstance().fleet.first() } != null }
        assertEquals(fleet.getString("fleet_id"), Fleet.fleetId())
    }
}
