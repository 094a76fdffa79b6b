/*
 * Re-arms the daily onboarding reminder alarm after boot, quick-boot power-on or an app update,
 * since the system does not keep alarms across a reboot. onReceive matches the action, calls
 * goAsync and moves the work to an IO coroutine. That coroutine sets up the repository and
 * reminder-manager singletons, reads the onboarding flag and reschedules only while it is true.
 * Any exception is logged and the broadcast still ends.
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

class OnboardingBootReceiver : BroadcastReceiver() {
    
    /**
     * Scope owned by this receiver instance; SupervisorJob keeps one failed child from cancelling
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                SentryLogger.d("OnboardingBootReceiver triggered: ${intent.action}")
                
                // goAsync keeps the broadcast active after onReceive returns, until finish is
                // called in the finally block; without it the system may treat the receiver as
                // done while the coroutine is still running.
                val pendingResult = goAsync()
                scope.launch {
                    try {
                        // Initialize repositories if needed
                        initializeRepositories(context)
                        
                        val dataStore = DataStoreRepository.getInstance()
                        val analyticsRepository = AnalyticsRepository.getInstance()
                        
                        val isOnboarding = dataStore.isOnboarding()
                        
                        // Reminders are re-armed only while the user is still onboarding, so a
                        // user who has finished gets no alarm back after a reboot.
                        if (isOnboarding) {
                            // Reschedule reminders after device boot
                            OnboardingReminderManager.getInstance().scheduleReminders()
                            analyticsRepository.track("onboarding_reminder_rescheduled_after_boot")
                            SentryLogger.d("Onboarding reminders rescheduled after device boot - user still in onboarding")
                        } else {
                            SentryLogger.d("User not in onboarding after boot - no reminders to reschedule")
                        }
                    } catch (ex: Exception) {
                        SentryLogger.e("Error in OnboardingBootReceiver: ${ex.message}")
                    } finally {
                        // Runs on both success and error, so the pending broadcast is always
                        // released.
                        pendingResult.finish()
                    }
                }
            }
        }
    }
    
    /**
     * Must run before the getInstance calls in onReceive; OnboardingReminderManager.initialize
     * creates its instance only on the first call, so calling it on every broadcast keeps an
     * existing one.
     */
    private fun initializeRepositories(context: Context) {
        try {
            // Initialize repositories
            DataStoreRepository.initialize(context.applicationContext as Application)
            AnalyticsRepository.initialize(context.applicationContext as Application)
            
            // Initialize OnboardingReminderManager
            OnboardingReminderManager.initialize(
                context.applicationContext,
                AnalyticsRepository.getInstance()
            )
            
            SentryLogger.d("Repositories initialized successfully in OnboardingBootReceiver")
        } catch (ex: Exception) {
            SentryLogger.e("Failed to initialize repositories in OnboardingBootReceiver: ${ex.message}")
        }
    }
}
