package midanix.ridemeter.account

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.R
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.MeterActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Onboarding from the start: with the new-onboarding flag overridden on, a signed-out user's launch
 * opens the onboarding flow instead of sign-in, and its button moves on to the first question.
 * With notifications allowed, the onboarding reminder's alarm stays set through the steps, and
 * firing it posts the reminder.
 */
@RunWith(RobolectricTestRunner::class)
class OnboardingFromStartTest {
  @get:Rule
  val rule = createEmptyComposeRule()

  private val flag = "android_enable_new_onboarding_flow"
  private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

  private fun waitForText(res: Int) = context.getString(res).let { text ->
    rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
  }

  @After
  fun clearOverride() = runBlocking { RemoteConfigRepository.getInstance().updateRemoteConfigOverride(flag, null) }

  @Test
  fun newUserWithTheFlagOnStartsOnOnboarding() {
    val config = RemoteConfigRepository.getInstance()
    shadowOf(context).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    runBlocking {
      SupabaseRealtimeRepository.getInstance().signOut()
      DataStoreRepository.getInstance().setAuthenticated(false)
      // What the developer dialog stores when the flag is toggled on.
      config.updateRemoteConfigOverride(flag, "true")
    }
    // MeterViewModel reads the flag once at start-up: it must hold before the launch.
    idleUntil { config.getBoolean(flag) }

    ActivityScenario.launch(MeterActivity::class.java).use {
      rule.waitUntil(15_000) { rule.onAllNodes(hasTestTag("onboarding_screen")).fetchSemanticsNodes().isNotEmpty() }
      waitForText(R.string.get_started)
      rule.onNodeWithTag("sign_in_screen").assertDoesNotExist()

      rule.onNodeWithTag("onboarding_continue_button").performClick()
      waitForText(R.string.onboarding_quiz_driving_setup_title)

      val alarms = shadowOf(context.getSystemService(android.app.AlarmManager::class.java))
      idleUntil { alarms.scheduledAlarms.isNotEmpty() }
      drainMainLooper(1000)
      val notifications = shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
      alarms.fireAlarm(alarms.scheduledAlarms.single())
      idleUntil { notifications.getNotification(2001) != null }
      assertEquals(context.getString(R.string.onboarding_reminder_title),
        notifications.getNotification(2001).extras.getString(android.app.Notification.EXTRA_TITLE))
    }
  }
}
