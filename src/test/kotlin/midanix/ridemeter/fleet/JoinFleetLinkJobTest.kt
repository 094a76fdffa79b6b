package midanix.ridemeter.fleet

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.R
import midanix.ridemeter.Screen
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.screens.MeterActivity
import midanix.ridemeter.screens.MeterViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A join-fleet link that starts the app (cold start) opens the join-or-create screen once
 * the signed-in graph is shown, where the driver joins by code.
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
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.host.example/app/join_fleet?join_code=$code"))
        val activity = Robolectric.buildActivity(MeterActivity::class.java, link).setup().get()
        val meter = ViewModelProvider(activity)[MeterViewModel::class.java]

        val prompt = context.getString(R.string.have_a_fleet_code_enter_it_below_to_join_a_fleet)
        rule.waitUntil(20_000) {
            meter.uiState.value.startDestination == Screen.StartRide && rule.onAllNodes(hasText(prompt)).fetchSemanticsNodes().isNotEmpty()
        }
        // The link's code is already in the field.
        rule.onNode(hasSetTextAction()).assert(hasText(code))
        rule.onNode(hasText(context.getString(R.string.join))).performClick()
        // The join's answer resumes on the main looper, which the compose rule does not run.
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { FleetRepository.getInstance().fleet.first() } != null }
        assertEquals(fleet.getString("fleet_id"), Fleet.fleetId())
    }
}
