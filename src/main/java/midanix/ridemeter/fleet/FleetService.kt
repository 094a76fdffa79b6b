/*
 * Runs as a started Android service that shares the device's location with a fleet backend and
 * reads incoming fleet messages aloud. onCreate sets up the location client, the repositories and
 * an IO coroutine scope, then starts two collectors: one stops the service when fleet sharing is
 * switched off, the other sends PlayMessage effects to text-to-speech. Each onStartCommand starts
 * location updates once, ensures the realtime subscription, re-arms a restart alarm, rebuilds the
 * ongoing notification and tries to become a foreground service. Every location result is pushed
 * as presence and driver status, and onDestroy tears all of this down and reports the driver
 * offline. The TTS engine, its ready flag and its queue of pending messages are shared between the
 * collector coroutine and the engine's init callback, and the flag and queue are guarded by the
 * pendingMessages lock.
 */
package midanix.ridemeter.fleet

import android.Manifest
import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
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
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.CancelFleetServiceReceiver
import midanix.ridemeter.MainActivity
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.lifecycle.ForegroundBackgroundListener
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.utils.SharedPreferencesUtils

class FleetService : Service() {
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var locationCallback: LocationCallback? = null
    private var mBuilder: NotificationCompat.Builder? = null
    /**
     * Stops repeated onStartCommand calls from requesting location updates twice; it becomes true
     * only after requestLocationUpdates returns without a SecurityException and is cleared in
     * onDestroy.
     */
    private var isLocationUpdateStarted: Boolean = false
    /**
     * Kept so turnServiceOff can cancel the armed alarm; when it is null, an equal PendingIntent
     * from fleetAlarmIntent is used instead.
     */
    private var alarmPendingIntent: PendingIntent? = null

    /**
     * Created lazily by the first PlayMessage and reset to null by shutDownTextToSpeech, so the
     * next message after a shutdown builds a new engine.
     */
    internal var textToSpeech: TextToSpeech? = null
    /**
     * Read and written only inside synchronized(pendingMessages), together with the queue below.
     */
    private var isTextToSpeechReady: Boolean = false
    /**
     * Holds messages that arrive while the engine is still initializing; they are spoken in
     * arrival order once initialization succeeds, or dropped if it fails.
     */
    private val pendingMessages = mutableListOf<SupabaseRealtimeRepository.ViewEffects.PlayMessage>()
    /**
     * Volatile because the preferences collector sets it on an IO thread and keepServiceOn reads
     * it on the main thread.
     */
    @Volatile
    private var isTurnedOff: Boolean = false

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private lateinit var supabaseRepository: SupabaseRealtimeRepository
    private lateinit var profileRepository: ProfileRepository

    private lateinit var serviceScope: CoroutineScope

    /**
     * Consulted only on API 28; from API 29 the framework's foregroundServiceType is checked
     * instead.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private var isForegroundServiceRunning: Boolean = false

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()

        fusedLocationClient =
            LocationServices.getFusedLocationProviderClient(this)

        profileRepository = ProfileRepository.getInstance(application)

        // SupervisorJob keeps one failing collector from cancelling the other; the whole scope is
        // cancelled in onDestroy.
        serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        supabaseRepository = SupabaseRealtimeRepository.getInstance()

        // Observe sharing details and stop if sharing is turned off
        DataStoreRepository.getInstance(application).userPreferencesFlow.onEach {
            // Any emitted preferences value with sharing off sets isTurnedOff, cancels the restart
            // alarm and calls stopSelf through turnServiceOff.
            if (!it.isSharingWithFleet) {
                turnServiceOff()
            }
        }.launchIn(serviceScope)

        subscribeToMessages()
    }

    companion object {
        internal const val CHANNEL_ID = "fleet_service_channel_id"
        internal const val PERMISSION_NOTIFICATION_CHANNEL = "permission_channel_id"
        /**
         * Example: 20 is converted to 20,000 ms and added to SystemClock.elapsedRealtime() in
         * keepServiceOn.
         */
        internal const val ALARM_DELAY_IN_SECONDS = 20
    }

    /**
     * Collects realtime view effects on the IO scope for the life of the service. Only PlayMessage
     * has an effect: it either creates the TTS engine, or speaks or queues the message depending
     * on the ready flag.
     */
    private fun subscribeToMessages() {
        serviceScope.launch {
            supabaseRepository.viewEffects.collect {
                Log.d("FleetService", "Received view effect: $it")
                when (it) {
                    is SupabaseRealtimeRepository.ViewEffects.PlayMessage -> {
                        // The TextToSpeech constructor returns before its init listener runs, so
                        // messages arriving in between take the else branch and are queued because
                        // isTextToSpeechReady is still false.
                        if (textToSpeech == null) {
                            textToSpeech =
                                TextToSpeech(application) { status ->
                                    when (status) {
                                        TextToSpeech.SUCCESS -> {
                                            initializeTextToSpeech()
                                            // The message that caused the engine to be created is
                                            // spoken before the queue is drained, so it comes
                                            // ahead of messages that arrived during
                                            // initialization.
                                            speak(it)
                                            // Setting the flag and draining the queue under the
                                            // same lock as the enqueue branch means a concurrent
                                            // message is either in the queue before the drain or
                                            // is spoken directly after the flag is set, and is
                                            // never lost.
                                            synchronized(pendingMessages) {
                                                isTextToSpeechReady = true
                                                pendingMessages.forEach { m -> speak(m) }
                                                pendingMessages.clear()
                                            }
                                        }

                                        // On failure the engine is discarded and queued messages
                                        // are cleared; the next PlayMessage tries to create a new
                                        // engine.
                                        TextToSpeech.ERROR -> {
                                            FirebaseCrashlytics.getInstance()
                                                .recordException(IllegalStateException("Text to speech initialization failed"))
                                            shutDownTextToSpeech()
                                        }

                                        TextToSpeech.STOPPED -> {
                                            FirebaseCrashlytics.getInstance()
                                                .recordException(IllegalStateException("Text to speech stopped"))
                                            shutDownTextToSpeech()
                                        }
                                    }
                                }
                        } else {
                            Log.d("FleetService", "Speaking message: ${it.message.message}")
                            synchronized(pendingMessages) {
                                if (isTextToSpeechReady) speak(it) else pendingMessages.add(it)
                            }
                        }
                    }

                    SupabaseRealtimeRepository.ViewEffects.ShowLoginScreen -> {
                    }

                }
            }
        }
    }

    /**
     * Called from the engine's ERROR and STOPPED callbacks and from onDestroy. It detaches the
     * progress listener before shutdown and resets the ready flag and queue under the lock, so
     * later messages start a fresh engine.
     */
    internal fun shutDownTextToSpeech() {
        textToSpeech?.setOnUtteranceProgressListener(null)
        textToSpeech?.shutdown()
        textToSpeech = null
        synchronized(pendingMessages) {
            isTextToSpeechReady = false
            pendingMessages.clear()
        }
    }

    /**
     * Requires textToSpeech to be non-null; it is called from the SUCCESS callback, where the
     * engine has just been assigned. The listener only logs utterance progress.
     */
    internal fun initializeTextToSpeech() {
        Log.d("FleetService", "Initializing text to speech")
        checkNotNull(textToSpeech).setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                Log.d("FleetService", "Utterance start: $utteranceId")
            }

            override fun onDone(utteranceId: String?) {
                Log.d("FleetService", "Utterance done: $utteranceId")
            }

            override fun onError(utteranceId: String?) {
                Log.d("FleetService", "Utterance error: $utteranceId")
            }
            // The base implementation of this overload calls the single-argument onError, so an
            // error reported with a code is logged by both overrides.
            override fun onError(utteranceId: String?, errorCode: Int) {
                super.onError(utteranceId, errorCode)
                Log.d("FleetService", "Utterance error: $utteranceId, errorCode: $errorCode")
            }
        })
    }

    /**
     * Runs on every start, including each start triggered by the alarm from keepServiceOn. That
     * alarm re-arms itself from here, which keeps the service restarting about every 20 seconds
     * until it is turned off.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!isLocationUpdateStarted) {
            startLocationUpdates()
        }
        run {
            serviceScope.launch {
                // Both ids are read once from the current values; if either is null, the case is
                // recorded and the subscription is skipped until the next start.
                val profileId = DataStoreRepository.getInstance(application).userPreferencesFlow.first().currentUserProfileId
                val fleetId = FleetRepository.getInstance(application).fleet.first()?.fleet_id
                if (profileId == null || fleetId == null) {
                    FirebaseCrashlytics.getInstance()
                        .recordException(IllegalStateException("Profile id is null or fleet Id is null"))
                    return@launch
                }
                supabaseRepository.ensureRealtimeSubscription(profileId, fleetId)
            }
        }

        // Must run on each start, because the alarm fires only once and is re-armed only here.
        keepServiceOn()

        val intentOnClick = Intent(this, MainActivity::class.java)
        // Uses the same request code and target as the permission notification's intent, so with
        // FLAG_UPDATE_CURRENT both resolve to one PendingIntent.
        val intentOnClickPI = PendingIntent.getActivity(
            this,
            50,
            intentOnClick,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Stop button
        val cancelAction = Intent(this, CancelFleetServiceReceiver::class.java)
        // Tapping the Stop action sends a broadcast to CancelFleetServiceReceiver rather than
        // calling the service directly.
        val cancelActionPI = PendingIntent.getBroadcast(
            this,
            4, // Some random request code, used internally to differentiate between PendingIntents
            cancelAction,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Must be assigned before maybeStartForegroundNotification, which dereferences mBuilder
        // with !!.
        mBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(getString(R.string.sharing_information_with_fleet))
            .setContentIntent(intentOnClickPI)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .addAction(R.drawable.stop_40px, getString(R.string.cancel_notification), cancelActionPI)

        maybeStartForegroundNotification()

        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if it
        // kills the process.
        return START_REDELIVER_INTENT
    }

    /**
     * QUEUE_ADD appends to whatever is already being spoken instead of interrupting it. The
     * message text doubles as the utterance id, so the progress logs show the text. Requires a
     * non-null engine, and only an ERROR return is recorded.
     */
    internal fun speak(viewEffect: SupabaseRealtimeRepository.ViewEffects.PlayMessage) {
        Log.d("FleetService", "Speaking message: ${viewEffect.message.message}")
        if(checkNotNull(textToSpeech).speak(
                viewEffect.message.message,
                TextToSpeech.QUEUE_ADD,
                null,
                viewEffect.message.message,
            ) == TextToSpeech.ERROR) {
            FirebaseCrashlytics.getInstance().recordException(IllegalStateException("Text to speech failed to speak"))
        }
    }

    /**
     * Decides whether to promote the service to the foreground. Without location permission it
     * posts a permission notification and returns. It also returns if the service is already in
     * the foreground. Otherwise it calls startForeground when the app is visible or exempt from
     * battery optimizations, and only logs analytics when neither holds.
     */
    private fun maybeStartForegroundNotification() {
        // The branch runs only when both fine and coarse location are denied; either grant alone
        // is enough to continue.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Handle the case where permission is not yet granted.
            // Notify the user that the permission is required to start the foreground service.

            FirebaseAnalytics.getInstance(this).logEvent(
                "gps_service_no_location_permission",
                null
            )
            val intent = Intent(this, MainActivity::class.java)
            val pendingIntent = PendingIntent.getActivity(
                this,
                50,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val builder = NotificationCompat.Builder(this, PERMISSION_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.permission_required_title))
                .setContentText(getString(R.string.please_check_permissions_for_location_service))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true) // Set auto cancel to true to remove the notification when it is tapped
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(1, builder.build())
            return // Stop further execution of this method
        }

        // foregroundServiceType becomes non-zero once startForeground has succeeded, so repeated
        // starts do not call it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && foregroundServiceType != 0) {
            // If the service already is running as a foreground service we don't need to do anything
            return
        }
        // API 28 has no foregroundServiceType, so the local flag set after each successful
        // startForeground is used instead.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && isForegroundServiceRunning) {
            return
        }
        if (ForegroundBackgroundListener.isAppInForeground.value) {
            FirebaseAnalytics.getInstance(this).logEvent(
                "fleet_app_is_in_foreground",
                null
            )
            startForeground(R.id.notification, mBuilder!!.build())
            isForegroundServiceRunning = true
        } else {
            FirebaseAnalytics.getInstance(this).logEvent(
                "fleet_app_is_in_background",
                null
            )
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                FirebaseAnalytics.getInstance(this).logEvent(
                    "fleet_app_is_ignoring_optimizations",
                    null
                )
                try {
                    // A SecurityException leaves isForegroundServiceRunning false, so the next
                    // onStartCommand tries the promotion again.
                    startForeground(R.id.notification, mBuilder!!.build())
                    isForegroundServiceRunning = true
                } catch (e: SecurityException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                // With neither exemption, the service keeps running without being promoted.
                FirebaseAnalytics.getInstance(this).logEvent(
                    "fleet_app_is_not_ignoring_optimizations",
                    null
                )
            }
        }
    }

    /**
     * Requests high-accuracy fixes every 10,000 ms, with a minimum interval of 10,000 ms so fixes
     * do not arrive faster. The 20,000 ms maximum delay lets up to two fixes be batched into one
     * callback.
     */
    private fun startLocationUpdates() {
        val locationUpdateInterval = TimeUnit.SECONDS.toMillis(10)
        mLocationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, locationUpdateInterval)
            .setMaxUpdateDelayMillis(2 * locationUpdateInterval)
            .setIntervalMillis(locationUpdateInterval)
            .setMinUpdateIntervalMillis(locationUpdateInterval).build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // lastLocation can be null; onLocationChange then skips the presence update but
                // still sends a status with null coordinates.
                val location = locationResult.lastLocation
                onLocationChange(location)
            }
        }
        locationCallback = callback

        try {
            // Callbacks run on the main looper. A SecurityException leaves isLocationUpdateStarted
            // false, so the next onStartCommand retries.
            fusedLocationClient?.requestLocationUpdates(checkNotNull(mLocationRequest), callback, Looper.getMainLooper())
            isLocationUpdateStarted = true
        } catch (e: SecurityException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }


    /**
     * Reports the stop, posts an offline notification, unsubscribes and marks the driver as not
     * sharing. It then releases location, notification and TTS resources and removes the
     * foreground notification.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Runs in MainScope so it survives serviceScope.cancel below. Sharing still being on here
        // means the stop did not come through turnServiceOff, so it is logged as a system stop.
        MainScope().launch {
            val isSharing = DataStoreRepository.getInstance(application).userPreferencesFlow.first().isSharingWithFleet
            if (isSharing) {
                FirebaseAnalytics.getInstance(applicationContext).logEvent(
                    "fleet_service_stopped_by_system",
                    null
                )
            }
        }
        FirebaseAnalytics.getInstance(applicationContext).logEvent(
            "fleet_service_stopped",
            null
        )
        // Posted under a different id from the foreground notification, so it stays visible after
        // stopForeground removes the ongoing one.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.fleet_offline_notification_title))
            .setContentText(getString(R.string.fleet_offline_notification_body))
            .setSmallIcon(R.drawable.notification_icon)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(R.id.notification_fleet_service, notification)
        // Unsubscribe from supabase and mark the driver as no longer sharing
        CoroutineScope(Dispatchers.IO).launch {
            // Uses a new scope because serviceScope is cancelled a few lines below. The status is
            // sent with null coordinates and a false flag.
            supabaseRepository.maybeUnsubscribe()
            profileRepository.updateDriverRealtimeStatus(
                ApiService.UpdateFleetLocationBody(
                    null,
                    null,
                    false
                )
            )
        }
        // Cancels the preferences observer and the message collector, but not the separately
        // scoped launches above.
        serviceScope.cancel()
        fusedLocationClient?.removeLocationUpdates(locationCallback!!)
        fusedLocationClient = null
        isLocationUpdateStarted = false
        locationCallback = null
        mBuilder = null
        shutDownTextToSpeech()
        // Launches in its own scope. With a null location, presence is skipped and only a status
        // with null coordinates and the paused flag is sent.
        onLocationChange(null) // Update backend that we're no longer sharing
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Each call launches on IO with the API's exception handler and does nothing unless the
     * realtime repository reports a login. Presence is sent only when the profile id, the location
     * and the fleet id all exist, while the driver status is always sent, with coordinates that
     * may be null.
     */
    private fun onLocationChange(location: Location?) {
        CoroutineScope(Dispatchers.IO + ApiService.coroutineExceptionHandler).launch {
            if (!supabaseRepository.isLoggedIn) {
                return@launch
            }
            val convertedLocation: midanix.ridemeter.models.Location?
            if (location != null) {
                convertedLocation = location.let { midanix.ridemeter.models.Location(it.latitude, location.longitude) }
            } else {
                convertedLocation = null
            }
            val profileId = DataStoreRepository.getInstance(application)
                .userPreferencesFlow.first().currentUserProfileId
            if (profileId != null && convertedLocation != null) {
                // Example: when shouldGpsServiceBeRunning returns false, the presence and the
                // status both carry paused = true.
                val servicePaused = !SharedPreferencesUtils.shouldGpsServiceBeRunning(
                    applicationContext
                )
                val fleetMember = SupabaseRealtimeRepository.FleetLocationPresence(
                    convertedLocation,
                    servicePaused,
                    profileId
                )
                FleetRepository.getInstance(application).fleet.first()?.fleet_id?.let { supabaseRepository.sendPresence(it, fleetMember) }
            }
            profileRepository.updateDriverRealtimeStatus(
                ApiService.UpdateFleetLocationBody(
                    convertedLocation?.lat,
                    convertedLocation?.lon,
                    !SharedPreferencesUtils.shouldGpsServiceBeRunning(
                        applicationContext
                    )
                )
            )
        }
    }

    /**
     * Arms a one-shot exact alarm that starts this service again. On API 31 and above this happens
     * only if exact alarms are allowed; otherwise no alarm is set and the restart loop stops.
     */
    private fun keepServiceOn() {
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmPendingIntent = PendingIntent.getService(
            this,
            0,
            Intent(this, FleetService::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            // Example: at elapsedRealtime 1,000,000 ms the alarm fires at 1,020,000 ms, counting
            // deep sleep and waking the device.
            val delay =
                SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(ALARM_DELAY_IN_SECONDS.toLong())
            am.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                delay,
                checkNotNull(alarmPendingIntent)
            )
        }
        // A start that arrives after turnServiceOff would otherwise leave the freshly armed alarm
        // in place.
        if (isTurnedOff) {
            am.cancel(fleetAlarmIntent())
        }
    }

    /**
     * Built from the same component, request code 0 and flags as alarmPendingIntent, so
     * AlarmManager.cancel matches the armed alarm even after that field has been cleared.
     */
    private fun fleetAlarmIntent(): PendingIntent = PendingIntent.getService(
        this,
        0,
        Intent(this, FleetService::class.java),
        PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Sets the flag first, so a keepServiceOn running concurrently cancels its own alarm, then
     * cancels the current alarm and calls stopSelf, which leads to onDestroy.
     */
    private fun turnServiceOff() {
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        isTurnedOff = true
        am.cancel(alarmPendingIntent ?: fleetAlarmIntent())
        alarmPendingIntent = null
        stopSelf()
    }

    /**
     * Creates the high-importance channel used by the ongoing and offline notifications; calling
     * it again on each onCreate reuses the existing channel.
     */
    private fun createNotificationChannel() {
        val name = "Sharing with fleet"
        val descriptionText = "Notification shown when user is sharing information with fleet"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
        }
        val notificationManager = getSystemService(
            NotificationManager::class.java
        )
        notificationManager.createNotificationChannel(channel)
    }

}
