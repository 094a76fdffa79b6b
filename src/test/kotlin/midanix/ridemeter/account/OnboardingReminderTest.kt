/*
 * Exercises the onboarding reminder under Robolectric. A boot broadcast makes
 * OnboardingBootReceiver have OnboardingReminderManager arm a repeating AlarmManager alarm, but
 * the tests expect it to do so only while an onboarding step is saved. The alarm's receiver posts
 * a notification, and once progress is cleared it leaves no alarm behind; cancelReminders removes
 * the alarm. Each test sets the saved step through DataStoreRepository and checks the outcome
 * through the shadow AlarmManager and NotificationManager. setUp must run before any getInstance
 * call, because it resets the manager and initializes it again with this test's Application.
 */
package midanix.ridemeter.account

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.screens.onboarding.OnboardingStep
import midanix.ridemeter.screens.onboarding.notificationreminder.OnboardingBootReceiver
import midanix.ridemeter.screens.onboarding.notificationreminder.OnboardingReminderReceiver
import midanix.ridemeter.screens.onboarding.notificationreminder.OnboardingReminderManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The onboarding reminder alarm, and its re-arming after a reboot. */
@RunWith(RobolectricTestRunner::class)
class OnboardingReminderTest {
    @After fun finishMainWork() = drainMainLooper()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is read through a getter, so every access calls getSystemService on the current app.
     */
    private val alarmManager get() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    @Before
    fun setUp() {
        // The manager keeps the first Application it is given; each test runs with a new one.
        OnboardingReminderManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // initialize has to follow the reset, because every getInstance call in the tests relies
        // on the manager holding this test's app.
        OnboardingReminderManager.initialize(app, AnalyticsRepository.getInstance())
    }


    @Test
    fun bootReArmsTheDailyNineOClockReminderWhileOnboarding() {
        // A saved mid-survey step marks onboarding as in progress. No alarm exists yet, so the
        // assert below shows that the alarm comes from the boot broadcast.
        runBlocking { DataStoreRepository.getInstance().setOnboardingCurrentStep(OnboardingStep.QUIZ_RIDES_PER_WEEK) }
        assertFalse(OnboardingReminderManager.getInstance().isReminderScheduled())

        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        app.sendBroadcast(boot)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // From the receivers Robolectric registered for the intent, this keeps the one
        // OnboardingBootReceiver. single throws if there is none or more than one.
        val receiver = shadowOf(shadowOf(app).getReceiversForIntent(boot).single { it is OnboardingBootReceiver })
        // The receiver works on Dispatchers.IO and keeps the broadcast open until it is done: once
        // the broadcast is finished, a process started only for it may be killed.
        assertTrue(receiver.wentAsync())
        // This blocks for up to 15 seconds until the receiver's pending result is finished,
        // meaning its background work has called finish.
        shadowOf(receiver.originalPendingResult).future.get(15, java.util.concurrent.TimeUnit.SECONDS)

        assertTrue(OnboardingReminderManager.getInstance().isReminderScheduled())
        // single also asserts that the boot armed exactly one alarm.
        val alarm = shadowOf(alarmManager).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        // The trigger time is read in the default time zone, so the hour is 9 for a local nine
        // o'clock alarm. The next assert requires the first trigger to be in the future, which
        // makes it the next nine o'clock, today or tomorrow.
        val hour = java.util.Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(java.util.Calendar.HOUR_OF_DAY)
        assertEquals(9, hour)
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
    }

    @Test
    fun bootArmsNothingOnceOnboardingIsDone() {
        // With progress cleared, the boot receiver should find nothing to arm.
        runBlocking { DataStoreRepository.getInstance().clearOnboardingProgress() }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // There is no pending result to wait on here, so a one-second sleep gives the receiver's
        // IO work time to run before the negative checks.
        Thread.sleep(1000)
        assertFalse(OnboardingReminderManager.getInstance().isReminderScheduled())
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
    }

    @Test
    fun theAlarmPostsTheReminderWhileOnboardingAndStopsAfterwards() {
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
        runBlocking { DataStoreRepository.getInstance().setOnboardingCurrentStep(OnboardingStep.QUIZ_TRIP_TYPE) }
        // The receiver is called directly, with an explicit intent for itself, rather than through
        // a fired alarm.
        OnboardingReminderReceiver().onReceive(app, Intent(app, OnboardingReminderReceiver::class.java))
        // The notification is posted asynchronously, so the test polls for id 2001 before reading
        // its title.
        idleUntil { notifications.getNotification(2001) != null }
        val shown = notifications.getNotification(2001)
        assertEquals(app.getString(midanix.ridemeter.R.string.onboarding_reminder_title), shown.extras.getString(android.app.Notification.EXTRA_TITLE))

        // An alarm is armed first so that the second onReceive, after progress is cleared, has one
        // to remove. The test ends once the scheduled list is empty.
        OnboardingReminderManager.getInstance().scheduleReminders()
        runBlocking { DataStoreRepository.getInstance().clearOnboardingProgress() }
        OnboardingReminderReceiver().onReceive(app, Intent(app, OnboardingReminderReceiver::class.java))
        idleUntil { shadowOf(alarmManager).scheduledAlarms.isEmpty() }
    }

    @Test
    fun cancellingRemovesTheAlarm() {
        OnboardingReminderManager.getInstance().scheduleReminders()
        assertTrue(OnboardingReminderManager.getInstance().isReminderScheduled())
        // The check is made with no looper idling, so cancelReminders must remove the alarm before
        // it returns.
        OnboardingReminderManager.getInstance().cancelReminders()
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
    }
}
