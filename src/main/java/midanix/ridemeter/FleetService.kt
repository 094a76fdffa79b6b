/*
 * Shares the device's location with a fleet over a realtime presence channel and speaks fleet
 * messages aloud with text to speech. onCreate gets the repository singletons, an IO coroutine
 * scope, a watcher that stops the service once fleet sharing is off, and a collector that passes
 * messages to a text to speech engine created on first use. Each onStartCommand starts location
 * updates if they are not running, resolves the profile and fleet ids with timeouts, makes sure of
 * a realtime subscription and sends a first fix, then books a 20 second exact alarm that starts
 * the service again and tries to go foreground. Each later fix becomes a presence payload, or a
 * retry that fetches missing ids and resubscribes. onDestroy posts an offline notice,
 * unsubscribes, cancels the scope and releases location updates and speech.
 */
package midanix.ridemeter

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import io.sentry.android.core.SentryLogcatAdapter

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.tasks.await

import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.lifecycle.ForegroundBackgroundListener
import midanix.ridemeter.common.util.SharedPreferencesUtils
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.MeterActivity

/**
 * Started service that is never bound. Its state lives in the fields below and is reset in
 * onDestroy, so a later start begins from scratch.
 */
class FleetService : Service() {
    internal lateinit var fleetRepository: FleetRepository
    private lateinit var serviceScope: CoroutineScope
    private lateinit var profileRepository: ProfileRepository

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        profileRepository = ProfileRepository.getInstance()
        fleetRepository = FleetRepository.getInstance()
        // SupervisorJob keeps the preference watcher and the message collector independent, so one
        // failing child does not cancel the other. Dispatchers.IO puts both off the main thread.
        serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        supabaseRepository = SupabaseRealtimeRepository.getInstance()

        // Stop the service once the user is no longer sharing with the fleet
        DataStoreRepository.getInstance().userPreferencesFlow
            .onEach { userPreferences ->
                if (!userPreferences.isSharingWithFleet) {
                    // Runs on every emission where sharing is false, including the first, so a
                    // service started while sharing is already off stops itself at once.
                    turnServiceOff()
                }
            }
            .launchIn(serviceScope)
        // Must come after supabaseRepository is assigned above, because the collector reads its
        // viewEffects.
        subscribeToMessages()
    }

    internal lateinit var supabaseRepository: SupabaseRealtimeRepository

    /**
     * The collector lives as long as serviceScope and ends when onDestroy cancels it. All engine
     * and queue state is read and written under the pendingMessages lock.
     */
    private fun subscribeToMessages() {
        serviceScope.launch {
            supabaseRepository.viewEffects.collect { viewEffect ->
                if (viewEffect is SupabaseRealtimeRepository.ViewEffects.PlayMessage) {
                    // The text to speech engine is created on first use and speaks once it is ready
                    synchronized(pendingMessages) {
                        // A missing engine or one whose initialization failed is replaced. The old
                        // one is shut down first, which also clears both flags.
                        if (textToSpeech == null || isTextToSpeechFailed) {
                            // Messages wait until initialization reports SUCCESS. If it does not,
                            // the engine is replaced when the next message arrives.
                            shutDownTextToSpeech()
                            // pendingMessages is not cleared when an engine fails, so messages
                            // queued for it are spoken by the replacement together with the new
                            // one.
                            pendingMessages.add(viewEffect)
                            // The init listener runs later and may run on another thread, so it
                            // takes the same lock before touching the flags and the queue.
                            textToSpeech = TextToSpeech(this@FleetService) { status ->
                                synchronized(pendingMessages) {
                                    if (status == TextToSpeech.SUCCESS) {
                                        initializeTextToSpeech()
                                        isTextToSpeechReady = true
                                        // Queued messages are spoken in arrival order. speak uses
                                        // QUEUE_ADD, so they play one after another rather than
                                        // cutting each other off.
                                        pendingMessages.forEach { speak(it) }
                                        pendingMessages.clear()
                                    } else {
                                        // Leaves the queue intact and marks the engine for
                                        // replacement on the next PlayMessage.
                                        isTextToSpeechFailed = true
                                    }
                                }
                            }
                        } else if (isTextToSpeechReady) {
                            speak(viewEffect)
                        } else {
                            // The engine exists but has not reported its status yet, so the
                            // message waits for the init callback.
                            pendingMessages.add(viewEffect)
                        }
                    }
                }
            }
        }
    }

    /**
     * Null until the first PlayMessage and again after shutDownTextToSpeech. speak and
     * initializeTextToSpeech throw IllegalStateException if called while it is null.
     */
    internal var textToSpeech: TextToSpeech? = null
    internal val pendingMessages = mutableListOf<SupabaseRealtimeRepository.ViewEffects.PlayMessage>()
    internal var isTextToSpeechReady = false
    private var isTextToSpeechFailed = false

    /**
     * Removes the progress listener before shutdown so no callbacks arrive from a dead engine.
     * Queued messages are kept.
     */
    internal fun shutDownTextToSpeech() {
        textToSpeech?.setOnUtteranceProgressListener(null)
        textToSpeech?.shutdown()
        textToSpeech = null
        isTextToSpeechReady = false
        isTextToSpeechFailed = false
    }

    internal fun initializeTextToSpeech() {
        Log.d("FleetService", "Initializing text to speech")
        // Only reached from the SUCCESS branch of the init listener, where textToSpeech has just
        // been assigned.
        checkNotNull(textToSpeech).setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                Log.d("FleetService", "Started speaking $utteranceId")
            }

            override fun onDone(utteranceId: String) {
                Log.d("FleetService", "Finished speaking $utteranceId")
            }

            // The single-argument onError is the abstract variant and must be overridden. Failures
            // go to both the crash reporter and analytics.
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) {
                SentryCrashReporter.report(IllegalStateException("Error speaking $utteranceId"))
                AnalyticsRepository.getInstance().track("text_to_speech_playback_error")
            }
        })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated starts, such as those from the 20 second alarm, would otherwise register a
        // second location callback.
        if (!isLocationUpdateStarted) {
            startLocationUpdates()
        }
        // Runs alongside the rest of this method, so the alarm and notification below are set up
        // without waiting for ids or subscription.
        serviceScope.launch {
            val dataStoreRepository = DataStoreRepository.getInstance()
            val preferences = dataStoreRepository.userPreferencesFlow.first()
            if (preferences.currentUserProfileId == null) {
                profileRepository.getProfile()
            }
            // A failed or throwing fetch is only logged. The timed wait below decides whether to
            // go on.
            val fleet = fleetRepository.fleet.first()
            if (fleet?.fleet_id == null) {
                try {
                    val result = fleetRepository.fetchFleet()
                    if (!result.isSuccessful) {
                        SentryLogcatAdapter.w("FleetService", "Unable to fetch fleet before starting service: ${result.code()} ${result.message()}")
                        AnalyticsRepository.getInstance().track("fleet_presence_fetch_fleet_error")
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.w("FleetService", "Unable to fetch fleet before starting service", e)
                    AnalyticsRepository.getInstance().track("fleet_presence_fetch_fleet_error")
                }
            }

            // Each wait is capped at 10000 ms. withTimeoutOrNull returns null on timeout, so a
            // slow profile or fleet load ends this start without a subscription.
            val currentProfileId = withTimeoutOrNull(10000) {
                dataStoreRepository.fetchProfileId()
            }
            val currentFleetId = withTimeoutOrNull(10000) {
                // first with a predicate suspends until a fleet with a non-null id is emitted, so
                // this also waits out a fetch that is still running.
                fleetRepository.fleet.first { it?.fleet_id != null }?.fleet_id
            }
            // Both misses are logged separately so a start that fails on both records two events.
            if (currentProfileId == null || currentFleetId == null) {
                if (currentProfileId == null) {
                    SentryLogcatAdapter.w("FleetService", "Profile id is null after timeout; aborting realtime subscription")
                    AnalyticsRepository.getInstance().track("fleet_presence_timeout_profile_id")
                }
                if (currentFleetId == null) {
                    SentryLogcatAdapter.w("FleetService", "Fleet id is null after timeout; aborting realtime subscription")
                    AnalyticsRepository.getInstance().track("fleet_presence_timeout_fleet_id")
                }
                return@launch
            }

            // When already subscribed and this profile already appears in presence, nothing is
            // redone. This keeps the alarm restarts every 20 seconds from resubscribing.
            if (supabaseRepository.isSubscribed(currentFleetId)) {
                val presenceData = supabaseRepository.presenceData.first()
                if (presenceData.containsKey(currentProfileId)) {
                    return@launch
                }
            }
            supabaseRepository.ensureRealtimeSubscription(currentProfileId, currentFleetId)
            // Waits up to 5000 ms until the subscription is active and the presence map contains
            // this profile id.
            val subscribeResult = withTimeoutOrNull(5000) {
                supabaseRepository.presenceData.first {
                    supabaseRepository.isSubscribed(currentFleetId) && it.containsKey(currentProfileId)
                }
            }
            // On timeout no first fix is sent here. Fixes from the location callback still reach
            // onLocationChange, which retries the subscription.
            if (subscribeResult == null) {
                RealtimeConnectionFunnel.realtimeSubscribeTimeout()
                return@launch
            }
            // Sends one fix straight away instead of waiting up to 10 seconds for the first
            // periodic update.
            val lastLocation = getCurrentLocationWithPermissionCheck()
            onLocationChange(lastLocation)
        }

        // Schedule an alarm that starts the service again
        keepServiceOn()

        val pendingIntent: PendingIntent =
            Intent(this, MeterActivity::class.java).let { notificationIntent: Intent ->
                PendingIntent.getActivity(
                    this, 50, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
        // Notification action that broadcasts to CancelFleetServiceReceiver. It is immutable, so
        // the receiver cannot alter the intent.
        val cancelActionIntent = PendingIntent.getBroadcast(
            this,
            4,
            Intent(
                this,
                CancelFleetServiceReceiver::class.java
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Kept in a field because maybeStartForegroundNotification builds it, possibly on each
        // start.
        mBuilder =
            NotificationCompat.Builder(this, "fleet_service_channel_id")
                .setSmallIcon(R.drawable.ic_stat_notify_ubermeter)
                .setContentTitle(getString(R.string.sharing_information_with_fleet))
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true).setOngoing(true).addAction(
                    R.drawable.stop_40px,
                    getString(R.string.cancel_notification),
                    cancelActionIntent
                )
        // May leave the service in the background when permission is missing or battery
        // optimization applies. The alarm above still restarts it.
        maybeStartForegroundNotification()

        // The service is restarted with the last intent if it is killed before
        // stopService() is explicitly called
        return Service.START_REDELIVER_INTENT
    }

    /**
     * The message text is both the spoken text and the utterance id, so the progress listener logs
     * show which message started, finished or failed.
     */
    internal fun speak(viewEffect: SupabaseRealtimeRepository.ViewEffects.PlayMessage) {
        Log.d("FleetService", "Speaking message: ${viewEffect.message.message}")
        if (checkNotNull(textToSpeech).speak(
                viewEffect.message.message, TextToSpeech.QUEUE_ADD, null,
                viewEffect.message.message
            ) == TextToSpeech.ERROR
        ) {
            SentryCrashReporter.report(IllegalStateException("Text to speech failed to speak"))
        }
    }

    /**
     * Needs either fine or coarse location. Without both it posts a separate prompt with
     * notification id 1 and never calls startForeground.
     */
    private fun maybeStartForegroundNotification() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            AnalyticsRepository.getInstance().track("gps_service_no_location_permission")
            val permissionRequiredNotification = NotificationCompat.Builder(
                this,
                "permission_channel_id"
            )
                .setSmallIcon(R.drawable.ic_stat_notify_ubermeter)
                .setContentTitle(getString(R.string.permission_required_title))
                .setContentText(getString(R.string.please_check_permissions_for_location_service))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(
                    PendingIntent.getActivity(
                        this, 50,
                        Intent(this, MeterActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                .setAutoCancel(true)
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(1, permissionRequiredNotification.build())
            return
        }
        // Short-circuits only on API 28. On every other version startForeground runs again on each
        // start, using the same notification id.
        val isForegroundServiceRunning =
            Build.VERSION.SDK_INT == Build.VERSION_CODES.P && isForegroundServiceRunning
        if (isForegroundServiceRunning) {
            return
        }
        // The app is in the foreground, so the service can be moved to the foreground right away
        if (ForegroundBackgroundListener.isAppInForeground.value) {
            AnalyticsRepository.getInstance().track("fleet_app_is_in_foreground")
            // mBuilder was set earlier in onStartCommand, which is the only caller.
            startForeground(R.id.notification, mBuilder!!.build())
            this.isForegroundServiceRunning = true
            return
        }

        // In a backgrounded service we only start the foreground notification if battery optimization is turned off.
        AnalyticsRepository.getInstance().track("fleet_app_is_in_background")
        val packageName = packageName
        val pm =
            getSystemService(POWER_SERVICE) as PowerManager
        // From the background, startForeground is attempted only when the app is exempt from
        // battery optimization. A SecurityException is reported and the service keeps running
        // without the notification.
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            AnalyticsRepository.getInstance().track("fleet_app_is_ignoring_optimizations")
            try {
                startForeground(R.id.notification, mBuilder!!.build())
                this.isForegroundServiceRunning = true
            } catch (e: SecurityException) {
                SentryCrashReporter.report(e)
            }
            return
        }
        // No foreground notification in this case. Only the analytics event records it.
        AnalyticsRepository.getInstance().track("fleet_app_is_not_ignoring_optimizations")
    }

    private var locationCallback: LocationCallback? = null

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // 10 seconds is 10000 ms. The max delay of 20000 ms lets the provider batch up to two
        // fixes before delivering them.
        val interval = TimeUnit.SECONDS.toMillis(10)
        mLocationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            interval
        ).setMaxUpdateDelayMillis(2 * interval)
            .setIntervalMillis(interval)
            .setMinUpdateIntervalMillis(interval)
            .build()
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // lastLocation can be null, and onLocationChange handles that through its retry
                // path.
                onLocationChange(locationResult.lastLocation)
            }
        }
        try {
            // Callbacks are delivered on the main looper. onLocationChange moves the work to IO
            // right away.
            fusedLocationClient?.requestLocationUpdates(
                checkNotNull(mLocationRequest),
                locationCallback!!,
                Looper.getMainLooper()
            )
            // Set only when the request did not throw, so a SecurityException lets the next
            // onStartCommand try again.
            isLocationUpdateStarted = true
        } catch (e: SecurityException) {
            SentryCrashReporter.report(e)
        }
    }

    private var fusedLocationClient: FusedLocationProviderClient? = null

    override fun onDestroy() {
        super.onDestroy()
        // Uses a new MainScope that nothing here cancels, so this work is not ended by the
        // serviceScope.cancel below.
        MainScope().launch { stopIfSharingWithFleet() }
        AnalyticsRepository.getInstance().track("fleet_service_stopped")

        // Let the user know they are no longer sharing with the fleet
        val notification = NotificationCompat.Builder(
            this@FleetService,
            "fleet_service_channel_id"
        )
            .setContentTitle(getString(R.string.fleet_offline_notification_title))
            .setContentText(getString(R.string.fleet_offline_notification_body))
            .setSmallIcon(R.drawable.ic_stat_notify_ubermeter)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        val notificationManager = this.getSystemService(
            NOTIFICATION_SERVICE
        ) as NotificationManager
        // Uses a different id from the foreground notification, so stopForeground with
        // STOP_FOREGROUND_REMOVE at the end does not remove this notice.
        notificationManager.notify(R.id.notification_fleet_service, notification)
        
        // Clean up our realtime connection
        CoroutineScope(Dispatchers.IO).launch { 
            // Runs in a fresh IO scope because serviceScope is cancelled on the next step and
            // could not carry this call.
            supabaseRepository.maybeUnsubscribe()
        }
        
        // Cancel our service scope
        serviceScope.cancel()
        
        fusedLocationClient?.removeLocationUpdates(locationCallback!!)
        fusedLocationClient = null
        isLocationUpdateStarted = false
        locationCallback = null
        mBuilder = null
        shutDownTextToSpeech()
        // Removes the ongoing sharing notification if the service went foreground.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private var isForegroundServiceRunning = false
    private var alarmPendingIntent: PendingIntent? = null
    /**
     * Written by the preference watcher on an IO thread and read in keepServiceOn on the main
     * thread, so it is volatile.
     */
    @Volatile
    private var isTurnedOff = false
    private var isLocationUpdateStarted = false
    private var mLocationRequest: LocationRequest? = null
    private var mBuilder: NotificationCompat.Builder? = null

    /**
     * Each fix launches into a new IO scope with the API exception handler, not serviceScope, so
     * sends already in flight are not cancelled in onDestroy. The ids are read fresh for every
     * fix.
     */
    private fun onLocationChange(lastLocation: Location?) {
        CoroutineScope(Dispatchers.IO + ApiService.coroutineExceptionHandler).launch {
            val analyticsRepository = AnalyticsRepository.getInstance()
            if (supabaseRepository.userSession == null) {
                SentryLogcatAdapter.w(
                    "FleetService",
                    "sendPresence skipped: no supabase session"
                )
                analyticsRepository.track("fleet_presence_no_session")
                return@launch
            }
            val currentProfileId = DataStoreRepository.getInstance().userPreferencesFlow.first()
                .currentUserProfileId
            val currentFleetId = fleetRepository.fleet.first()?.fleet_id
            // Any missing piece sends the fix down the retry path after each cause is logged on
            // its own.
            if (currentProfileId == null || currentFleetId == null || lastLocation == null || !supabaseRepository.isSubscribed(
                    currentFleetId
                )
            ) {
                if (currentProfileId == null) {
                    SentryLogcatAdapter.w("FleetService", "sendPresence skipped: profile id is null")
                    analyticsRepository.track("fleet_presence_no_profile_id")
                }
                if (currentFleetId == null) {
                    SentryLogcatAdapter.w("FleetService", "sendPresence skipped: fleet id is null")
                    analyticsRepository.track("fleet_presence_no_fleet_id")
                }
                if (lastLocation == null) {
                    SentryLogcatAdapter.w("FleetService", "sendPresence skipped: last location is null")
                    analyticsRepository.track("fleet_presence_no_location")
                }
                // The subscription is checked only when the fleet id is known, because
                // isSubscribed needs an id.
                if (currentFleetId != null && !supabaseRepository.isSubscribed(currentFleetId)) {
                    SentryLogcatAdapter.w("FleetService", "sendPresence skipped: not subscribed to realtime")
                    analyticsRepository.track("fleet_presence_not_subscribed")
                }
                retrySendPresence(currentProfileId, currentFleetId, lastLocation)
                return@launch
            }

            val mapLocation =
                midanix.ridemeter.models.Location(lat = lastLocation.latitude, lon = lastLocation.longitude)
            val presence = SupabaseRealtimeRepository.FleetLocationPresence(
                mapLocation,
                !SharedPreferencesUtils.shouldGpsServiceBeRunning(applicationContext),
                currentProfileId
            )
            supabaseRepository.sendPresence(currentFleetId, presence)
        }
    }

    /**
     * A single attempt with no loop. It refetches only the ids that are null and gives up silently
     * if either is still missing.
     */
    private suspend fun retrySendPresence(
        currentProfileId: String?,
        currentFleetId: String?,
        lastLocation: Location?
    ) {
        val analyticsRepository = AnalyticsRepository.getInstance()
        var profileId = currentProfileId
        var fleetId = currentFleetId

        if (profileId == null) {
            analyticsRepository.track("fleet_presence_retry_fetch_profile")
            profileRepository.getProfile()
            profileId = DataStoreRepository.getInstance().userPreferencesFlow.first().currentUserProfileId
        }
        if (fleetId == null) {
            analyticsRepository.track("fleet_presence_retry_fetch_fleet")
            // The fetch result is not checked. The fleet flow is read again instead, and an
            // exception reaches the launching coroutine's exception handler.
            fleetRepository.fetchFleet()
            fleetId = fleetRepository.fleet.first()?.fleet_id
        }
        if (profileId == null || fleetId == null) {
            return
        }
        if (!supabaseRepository.isSubscribed(fleetId)) {
            analyticsRepository.track("fleet_presence_retry_subscribe")
            // Subscribes without waiting for it to become active, then sends straight away.
            supabaseRepository.ensureRealtimeSubscription(profileId, fleetId)
        }
        // Checked after the id and subscription repair, so a fix with no location still triggers
        // that repair.
        if (lastLocation == null) {
            return
        }
        val mapLocation =
            midanix.ridemeter.models.Location(lat = lastLocation.latitude, lon = lastLocation.longitude)
        val presence = SupabaseRealtimeRepository.FleetLocationPresence(
            mapLocation,
            !SharedPreferencesUtils.shouldGpsServiceBeRunning(applicationContext),
            profileId
        )
        supabaseRepository.sendPresence(fleetId, presence)
    }

    private fun keepServiceOn() {
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        // Same request code and intent on every call, so each call yields the same PendingIntent
        // and a new alarm replaces the pending one.
        alarmPendingIntent = PendingIntent.getService(
            this, 0, Intent(
                this,
                FleetService::class.java
            ), PendingIntent.FLAG_IMMUTABLE
        )
        // On API 31 and later without exact-alarm permission, no alarm is booked, and only
        // START_REDELIVER_INTENT restarts the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            return
        }

        // Will trigger in 20 seconds
        val alarmTime = SystemClock.elapsedRealtime() + 20000
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            alarmTime,
            checkNotNull(alarmPendingIntent)
        )
        // Sharing was turned off before this start booked the alarm, so it is cancelled again.
        if (isTurnedOff) {
            // Covers a turnServiceOff that ran before this alarm was booked and so had nothing to
            // cancel.
            alarmPendingIntent?.let { alarmManager.cancel(it) }
        }
    }

    private fun turnServiceOff() {
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        // Set before cancelling so that a keepServiceOn running at the same time cancels its own
        // alarm too.
        isTurnedOff = true
        if (alarmPendingIntent != null) {
            alarmManager.cancel(alarmPendingIntent!!)
            alarmPendingIntent = null
        }
        // stopSelf leads to onDestroy, which does the remaining cleanup.
        stopSelf()
    }

    private fun createNotificationChannel() {
        val name: CharSequence = "Sharing with fleet"
        val description = "Notification shown when user is sharing information with fleet"
        val importance = NotificationManager.IMPORTANCE_HIGH
        // Creating a channel that already exists keeps its importance and only updates its name
        // and description.
        val channel = NotificationChannel("fleet_service_channel_id", name, importance)
        channel.description = description
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        val notificationManager = getSystemService(
            NotificationManager::class.java
        )
        notificationManager!!.createNotificationChannel(channel)
    }

    /**
     * Returns null when permission is missing, the client is gone or the lookup throws. Errors are
     * logged, reported and tracked, never rethrown.
     */
    @SuppressLint("MissingPermission")
    private suspend fun getCurrentLocationWithPermissionCheck(): Location? {

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            SentryLogcatAdapter.w("FleetService", "Location permission not granted")
            AnalyticsRepository.getInstance().track("fleet_service_location_permission_denied")
            return null
        }

        try {
            val client = fusedLocationClient ?: return null
            val location = client
                .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null) ?: return null
            // await suspends until the task completes. The result can be null when no current fix
            // can be obtained.
            return location.await()
        } catch (e: Exception) {
            SentryLogcatAdapter.e("FleetService", "Error getting current location", e)
            SentryCrashReporter.report(e)
            AnalyticsRepository.getInstance().track("fleet_service_location_error")
            return null
        }
    }


    /**
     * Binding is not supported. The service is controlled only by start intents and stopSelf.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    companion object
}
