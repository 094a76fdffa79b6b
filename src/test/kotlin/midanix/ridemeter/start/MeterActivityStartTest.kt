/*
 * Launches MeterActivity with ActivityScenario against the local stub server, and finds screens by
 * their Compose test tags or texts. A driver can be signed in by OTP and marked authenticated in
 * DataStoreRepository. The session and the flag are both cleared before and after every test, so
 * one test's sign-in cannot decide another's start screen. The tests check that a signed-out
 * launch shows sign-in with no tabs. They check that a signed-in launch shows Start Ride and that
 * the four tabs switch screens. They also check that a join-fleet view intent opens the join
 * prompt.
 */
package midanix.ridemeter.start

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import midanix.ridemeter.R
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.repos.loggedCode
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.MeterActivity
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Launch picks the start screen by sign-in state (against the stubs/ server), and the
 * bottom tabs, shown only on the top-level screens, switch between them; a join-fleet link opens
 * the join screen.
 */
@RunWith(RobolectricTestRunner::class)
class MeterActivityStartTest {
  /**
   * The rule is empty because ActivityScenario launches the activity, and the rule only finds that
   * activity's Compose content.
   */
  @get:Rule
  val rule = createEmptyComposeRule()

  /**
   * Polls for up to 15 s until at least one node carries the tag.
   */
  private fun waitFor(tag: String) =
    rule.waitUntil(15_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

  private fun signIn() = runBlocking {
    // nanoTime gives each call a new address, so shouldCreateUser always registers a fresh user.
    val email = "start${System.nanoTime()}@example.com"
    val supabase = SupabaseRealtimeRepository.getInstance()
    supabase.requestOTP(email, shouldCreateUser = true)
    // The code comes from loggedCode for the same address.
    supabase.signInWithOTP(email, loggedCode(email))
    // What the app stores once signed in: the next launch starts on Start Ride right away.
    DataStoreRepository.getInstance().setAuthenticated(true)
  }

  // The repositories outlive a test: each starts and ends signed out.
  @Before
  @After
  fun signOut() {
    // Signs out of the Supabase session and clears the stored flag, since either one could change
    // the start screen.
    runBlocking {
      SupabaseRealtimeRepository.getInstance().signOut()
      DataStoreRepository.getInstance().setAuthenticated(false)
    }
  }

  @Test
  fun newUserLandsOnSignInWithoutTabs() {
    ActivityScenario.launch(MeterActivity::class.java).use {
      waitFor("sign_in_screen")
      // No tabs are shown on the sign-in screen.
      rule.onNodeWithTag("tab_start").assertDoesNotExist()
    }
  }

  @Test
  fun signedInDriverLandsOnStartRideAndSwitchesTabs() {
    signIn()
    ActivityScenario.launch(MeterActivity::class.java).use {
      waitFor("start_ride_screen")
      waitFor("tab_start")
      // Each tap waits for its own screen before the next tab is tapped.
      rule.onNodeWithTag("tab_scheduled_rides").performClick()
      waitFor("scheduled_tab_screen")
      rule.onNodeWithTag("tab_fleet").performClick()
      waitFor("fleet_new_user_experience_screen")
      rule.onNodeWithTag("tab_support").performClick()
      waitFor("settings_screen")
      // Returning to tab_start shows that switching back restores Start Ride.
      rule.onNodeWithTag("tab_start").performClick()
      waitFor("start_ride_screen")
    }
  }

  @Test
  fun joinFleetLinkOpensTheJoinScreen() {
    signIn()
    val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    // The join code travels as a query parameter of the view intent's data.
    val link = Uri.parse("https://www.host.example/app/join_fleet?join_code=ABC123")
    // The intent is explicit to MeterActivity, so the link reaches it without intent resolution.
    ActivityScenario.launch<MeterActivity>(Intent(Intent.ACTION_VIEW, link, context, MeterActivity::class.java)).use {
      val prompt = context.getString(R.string.have_a_fleet_code_enter_it_below_to_join_a_fleet)
      // The join screen is recognized by its prompt text from resources, read in the current
      // locale.
      rule.waitUntil(15_000) { rule.onAllNodes(hasText(prompt)).fetchSemanticsNodes().isNotEmpty() }
    }
  }
}
