/*
 * Runs a ride as an Android service. onCreate builds the notification, alarm and location helpers
 * and restores any saved ride state. onStartCommand starts foreground tracking and a 500 ms timer,
 * whose task recomputes ride data on an IO coroutine scope, refreshes the in-progress notification
 * and saves state every tenth tick. A "PREPARE_STOP" start sets shouldServiceBeStopped, and only
 * then does onDestroy post a summary, save the trip and clear saved state. Any other destruction
 * is reported as unexpected.
 */
package midanix.ridemeter.screens.ridingv2.gpsservice

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.common.distance.DistanceValue
import midanix.ridemeter.common.util.SharedPreferencesUtils
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.RideStateDataStore
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import midanix.ridemeter.screens.ridingv2.NavigationManager
import midanix.ridemeter.screens.ridingv2.gpsservice.managers.GpsAlarmManager
import midanix.ridemeter.screens.ridingv2.gpsservice.managers.GpsLocationManager
import midanix.ridemeter.screens.ridingv2.gpsservice.managers.GpsNotificationManager

class GpsServiceV2 : Service() {
    private val meterRidingRepository = MeterRidingRepository.getInstance()
    private val dataStoreRepository = DataStoreRepository.getInstance()
    private val analyticsRepository = AnalyticsRepository.getInstance()
    private val navigationManager = NavigationManager.getInstance()
    private lateinit var gpsAlarmManager: GpsAlarmManager
    private var isServiceRunning = false

    // Background scope
    private val job = SupervisorJob()
    /**
     * This scope shares job with the preference collector and locationUpdatesManager, so the
     * single job.cancel() in onDestroy stops all of them together.
     */
    private val uiUpdateScope = CoroutineScope(Dispatchers.IO + job)

    private lateinit var gpsNotificationManager: GpsNotificationManager

    /**
     * Set only by a "PREPARE_STOP" start command. It decides whether onDestroy completes the ride
     * or reports a crash, and it makes updateUI skip notification refreshes.
     */
    private var shouldServiceBeStopped = false

    /**
     * Created as the object is constructed, before onCreate runs, and handed the service's job.
     */
    private val locationUpdatesManager = GpsLocationManager(
        meterRidingRepository,
        RideStateDataStore.getInstance(this),
        job
    )
    /**
     * startPeriodicUpdates replaces this with a fresh Timer, because a cancelled java.util.Timer
     * cannot schedule tasks again.
     */
    private var periodicUpdateTimer = Timer()

    /**
     * Never reset, so the modulo-10 save cadence continues across restarts of the timer within one
     * service instance.
     */
    private var periodicUpdatesCount = 0

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        gpsNotificationManager = GpsNotificationManager(
            this,
            meterRidingRepository,
            analyticsRepository
        )
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        gpsAlarmManager = GpsAlarmManager(alarmManager)
        locationUpdatesManager.initLocationManagement(this)
        gpsNotificationManager.createNotificationChannel()

        // Setup GPS accuracy threshold from user preferences
        dataStoreRepository.userPreferencesFlow
            .onEach { preferences ->
                locationUpdatesManager.setGpsAccuracyThreshold(preferences.gpsAccuracyThreshold)
            }
            .launchIn(CoroutineScope(Dispatchers.Main + job))

        // Restore any saved ride state
        if (!isServiceRunning) {
            // isServiceRunning starts false and onCreate runs once per instance, so this restore
            // runs every time the service object is created.
            locationUpdatesManager.maybeRestoreSavedState()
            meterRidingRepository.maybeRestoreSavedState()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The notification's stop receiver sends this just before stopService. Returning early
        // keeps this command from restarting the foreground notification, alarm and tracking.
        if (intent.action == "PREPARE_STOP") {
            shouldServiceBeStopped = true
            return START_NOT_STICKY
        }
        isServiceRunning = true
        // Start foreground service
        gpsNotificationManager.maybeStartForegroundNotification()

        // Schedule the keep-alive alarm
        gpsAlarmManager.triggerKeepServiceOnAlarm(this, intent)

        // Start normal ride tracking
        locationUpdatesManager.startLocationManagement()

        // Start periodic updates
        startPeriodicUpdates()

        // These flags mark a redelivered intent, enabled by START_REDELIVER_INTENT below, or a
        // retried start. They are only tracked.
        when (flags) {
            START_FLAG_REDELIVERY -> analyticsRepository.track("gps_service_redelivered")
            START_FLAG_RETRY -> analyticsRepository.track("gps_service_retry")
        }

        // If the process is killed, the system recreates the service and redelivers the last
        // intent, so tracking resumes from the state restored in onCreate.
        return START_REDELIVER_INTENT
    }

    // When the task is removed, save the ride state and stop
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // State is saved before stopSelf. Because shouldServiceBeStopped stays false here,
        // onDestroy reports the destruction and leaves the saved state in place.
        locationUpdatesManager.saveState()
        meterRidingRepository.saveState()
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        locationUpdatesManager.destroyLocationManagement()
        gpsAlarmManager.cancelPendingAlarms()
        stopPeriodicUpdates()
        navigationManager.stopNavigation()
        job.cancel()

        if (!shouldServiceBeStopped) {
            SentryCrashReporter.report(Exception("Service destroyed unexpectedly"))
        } else {
            // Manual ride completion
            val distance = meterRidingRepository.rideData.value?.totalCost
                ?.replace("$", "")
                ?.replace(",", "")
                ?.toFloatOrNull() ?: 0f

            // Post final notification with ride summary
            val isMetric = runBlocking {
                dataStoreRepository.userPreferencesFlow.first().selectedFare?.metric ?: false
            }
            // The parsed totalCost is passed as the "distance" argument. For example, "$1,234.50"
            // becomes "1234.50" and then 1234.5f, while a null or unparseable value gives 0f.
            gpsNotificationManager.postOnDestroyNotification(
                locationUpdatesManager.getTotalMeters(),
                distance,
                isMetric
            )
            runBlocking {
                // The service job is already cancelled, so the final refresh runs here instead.
                meterRidingRepository.updateRideData(locationUpdatesManager.getTotalMeters(), locationUpdatesManager.getLocationsList())
            }

            // Update statistics
            SharedPreferencesUtils.incrementRideCount(this)
            SharedPreferencesUtils.clearResumeRideBundle(this)

            // Save completed trip
            runBlocking {
                // runBlocking makes onDestroy wait for the save to finish, so the saved state is
                // cleared only afterwards.
                meterRidingRepository.completeTripAndSave(
                    locationUpdatesManager.getTotalMeters(),
                    locationUpdatesManager.getEncodedPolyline(),
                    analyticsRepository
                )
            }

            // Clear saved state since we're done
            meterRidingRepository.clearSavedState()
            locationUpdatesManager.clearSavedState()
            isServiceRunning = false
        }
    }

    // Starts the periodic updates for the ride's meter.
    private fun startPeriodicUpdates() {
        stopPeriodicUpdates() // Stop timer first in case it is currently running.
        periodicUpdateTimer = Timer()
        val updateTask = PeriodicUpdateTask()
        // A delay of 0 runs the first tick immediately, and then the task runs every 500 ms on the
        // timer's own thread.
        periodicUpdateTimer.schedule(updateTask, 0, 500)
    }

    // Stops the periodic updates for the ride's meter.
    private fun stopPeriodicUpdates() {
        periodicUpdateTimer.cancel()
        periodicUpdateTimer.purge()
    }

    private inner class PeriodicUpdateTask : TimerTask() {
        override fun run() {
            updateUI()

            // Save state every ~5 seconds (500ms * 10)
            if (periodicUpdatesCount % 10 == 0) {
                // The counter starts at 0, so ticks 0, 10, 20 and so on save. The first tick saves
                // at once, then every 10 × 500 ms = 5 s.
                locationUpdatesManager.saveState()
                meterRidingRepository.saveState()
            }

            periodicUpdatesCount++
        }
    }

    // Updates the meter's UI.
    private fun updateUI() {
        // Each tick launches its own coroutine and does not wait for it, so the timer thread never
        // blocks on repository or DataStore work.
        uiUpdateScope.launch {
            meterRidingRepository.updateRideData(locationUpdatesManager.getTotalMeters(), locationUpdatesManager.getLocationsList())
            val rideData = meterRidingRepository.rideData.value ?: return@launch

            // Ride data is still refreshed after a stop has been prepared. Only the in-progress
            // notification is skipped.
            if (shouldServiceBeStopped) {
                return@launch
            }

            // first() reads the current preferences once. Without a selected fare, the
            // notification falls back to "USD" and non-metric units.
            val currentFare = dataStoreRepository.userPreferencesFlow.first()
            gpsNotificationManager.updateRideInProgressNotification(
                DistanceValue(
                    rideData.distanceMeters,
                    currentFare.selectedFare?.metric == true
                ).format().resolve(applicationContext),
                locationUpdatesManager.getTotalMeters(),
                currentFare.selectedFare?.currencyCode ?: "USD",
                currentFare.selectedFare?.metric == true
            )
        }
    }

    companion object
}
