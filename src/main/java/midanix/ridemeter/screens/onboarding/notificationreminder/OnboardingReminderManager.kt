/*
 * Arms, cancels and checks a single daily alarm that broadcasts to OnboardingReminderReceiver at
 * 9:00 local time. All three operations build a PendingIntent with the same receiver class and
 * request code 1001, so the system matches them to the same entry, and cancel and the existence
 * check act on what scheduleReminders set. One process-wide instance is created by initialize and
 * returned by getInstance, which throws until initialize has run.
 */
package midanix.ridemeter.screens.onboarding.notificationreminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.repository.AnalyticsRepository

class OnboardingReminderManager private constructor(
    private val context: Context,
    private val analyticsRepository: AnalyticsRepository
) {
    
    fun scheduleReminders() {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            
            val intent = Intent(context, OnboardingReminderReceiver::class.java)
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras;
            // FLAG_IMMUTABLE fixes its contents, and newer Android versions require the caller to
            // state mutability.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                1001, // Request code for onboarding reminder
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Set up daily reminder at 9:00 AM
            val calendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 9)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                
                // If 9 AM today has passed, schedule for tomorrow
                if (timeInMillis <= System.currentTimeMillis()) {
                    // Example: at 10:30 the calendar reads 9:00 today, which is not after now, so
                    // it moves to 9:00 tomorrow; at 8:00 it stays at 9:00 today. Exactly
                    // 9:00:00.000 also moves to tomorrow because the test uses <=.
                    add(Calendar.DAY_OF_MONTH, 1)
                }
            }
            
            // Schedule the repeating daily notification
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                pendingIntent
            )
            
            SentryLogger.d("Onboarding reminder scheduled for daily 9 AM")
            analyticsRepository.track("onboarding_reminder_scheduled")
        } catch (ex: Exception) {
            // Failures are only logged, so callers get no signal that scheduling did not happen.
            SentryLogger.e("Failed to schedule onboarding reminder: ${ex.message}")
        }
    }
    
    fun cancelReminders() {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            
            val intent = Intent(context, OnboardingReminderReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                1001,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // The alarm is removed by matching this PendingIntent against the one given to
            // setRepeating.
            alarmManager.cancel(pendingIntent)
            
            analyticsRepository.track("onboarding_reminder_cancelled")
            SentryLogger.d("Onboarding reminder cancelled")
        } catch (ex: Exception) {
            SentryLogger.e("Failed to cancel onboarding reminder: ${ex.message}")
        }
    }
    
    fun isReminderScheduled(): Boolean {
        return try {
            val intent = Intent(context, OnboardingReminderReceiver::class.java)
            // With FLAG_NO_CREATE, getBroadcast returns null instead of creating a new
            // PendingIntent when no matching one exists, so the result reflects whether one is
            // currently registered.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                1001,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            pendingIntent != null
        } catch (ex: Exception) {
            SentryLogger.e("Failed to check if reminder is scheduled: ${ex.message}")
            false
        }
    }
    
    companion object {
        @Volatile
        private var INSTANCE: OnboardingReminderManager? = null
        
        fun initialize(context: Context, analyticsRepository: AnalyticsRepository) {
            if (INSTANCE == null) {
                // Double-checked locking: the volatile read skips the lock once the instance is
                // set, and the second check stops two threads from both constructing one. Only the
                // first caller's analyticsRepository is kept; later arguments are ignored.
                synchronized(this) {
                    if (INSTANCE == null) {
                        // Stores the application context, so the singleton does not hold the
                        // caller's Activity or receiver context.
                        INSTANCE = OnboardingReminderManager(context.applicationContext, analyticsRepository)
                    }
                }
            }
        }
        
        fun getInstance(): OnboardingReminderManager = INSTANCE 
            ?: throw IllegalStateException("OnboardingReminderManager must be initialized")
    }
}
