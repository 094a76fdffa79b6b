/*
 * Handles the daily alarm broadcast. On an IO coroutine it sets up the repository and
 * reminder-manager singletons and reads the onboarding flag. It then either posts the reminder
 * notification or, once onboarding is finished, cancels the alarm so that no more reminders fire.
 * Errors at any step are logged and not rethrown.
 */
package midanix.ridemeter.screens.onboarding.notificationreminder

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DataStoreRepository

class OnboardingReminderReceiver : BroadcastReceiver() {
    
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    override fun onReceive(context: Context, intent: Intent) {
        SentryLogger.d("OnboardingReminderReceiver triggered")
        
        // The work runs on this receiver's own scope after onReceive returns.
        scope.launch {
            try {
                // Initialize repositories if needed
                initializeRepositoriesIfNeeded(context)
                
                val dataStore = DataStoreRepository.getInstance()
                val analyticsRepository = AnalyticsRepository.getInstance()
                
                val isOnboarding = dataStore.isOnboarding()
                
                // While onboarding is still in progress, a notification is posted on every alarm;
                // the first alarm after onboarding ends turns the alarm off.
                if (isOnboarding) {
                    // User hasn't completed onboarding, show reminder
                    OnboardingReminderNotification.show(context)
                    analyticsRepository.track("onboarding_reminder_shown")
                    SentryLogger.d("Onboarding reminder notification shown")
                } else {
                    // User completed onboarding, cancel reminders
                    OnboardingReminderManager.getInstance().cancelReminders()
                    analyticsRepository.track("onboarding_reminder_cancelled_completed")
                    SentryLogger.d("Onboarding reminder cancelled - user completed onboarding")
                }
            } catch (ex: Exception) {
                SentryLogger.e("Error in OnboardingReminderReceiver: ${ex.message}")
            }
        }
    }
    
    /**
     * Called on each broadcast because the process may be started just for this alarm.
     * OnboardingReminderManager.initialize keeps any existing instance. A failure here is only
     * logged, so the getInstance calls that follow decide whether the run continues.
     */
    private fun initializeRepositoriesIfNeeded(context: Context) {
        try {
            // Initialize repositories
            DataStoreRepository.initialize(context.applicationContext as Application)
            AnalyticsRepository.initialize(context.applicationContext as Application)
            
            // Initialize OnboardingReminderManager
            OnboardingReminderManager.initialize(
                context.applicationContext,
                AnalyticsRepository.getInstance()
            )
            
            SentryLogger.d("Repositories initialized successfully in OnboardingReminderReceiver")
        } catch (ex: Exception) {
            SentryLogger.e("Failed to initialize repositories in OnboardingReminderReceiver: ${ex.message}")
        }
    }
}
