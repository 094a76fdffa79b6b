package midanix.ridemeter.start

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.repos.loggedCode
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.MeterActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 1: launch picks the start screen by sign-in state (against the stubs/ server), and the
 * bottom tabs, shown only on the top-level screens, switch between them.
 */
@RunWith(RobolectricTestRunner::class)
class MeterActivityStartTest {
  @get:Rule
  val rule = createEmptyComposeRule()

  private fun waitFor(tag: String) =
    rule.waitUntil(15_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

  @Test
  fun newUserLandsOnSignInWithoutTabs() {
    runBlocking {
      SupabaseRealtimeRepository.getInstance().signOut()
      DataStoreRepository.getInstance().setAuthenticated(false)
    }
    ActivityScenario.launch(MeterActivity::class.java).use {
      waitFor("sign_in_screen")
      rule.onNodeWithTag("tab_start").assertDoesNotExist()
    }
  }

  @Test
  fun signedInDriverLandsOnStartRideAndSwitchesTabs() {
    val email = "start${System.nanoTime()}@example.com"
    runBlocking {
      val supabase = SupabaseRealtimeRepository.getInstance()
      supabase.requestOTP(email, shouldCreateUser = true)
      supabase.signInWithOTP(email, loggedCode(email))
    }
    ActivityScenario.launch(MeterActivity::class.java).use {
      waitFor("start_ride_screen")
      waitFor("tab_start")
      rule.onNodeWithTag("tab_scheduled_rides").performClick()
      waitFor("scheduled_tab_screen")
      rule.onNodeWithTag("tab_support").performClick()
      waitFor("settings_screen")
      rule.onNodeWithTag("tab_start").performClick()
      waitFor("start_ride_screen")
    }
  }
}
