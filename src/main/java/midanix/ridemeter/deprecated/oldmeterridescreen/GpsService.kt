/*
 * Runs a ride as a started service. It takes fused location fixes, filters them by accuracy, and
 * adds up distance and a route polyline. Every half second it prices the ride through CostUtils
 * for the notification and for RidingRepository. onStartCommand either restores state that was
 * saved to shared preferences every tenth tick and on task removal, or starts fresh from the
 * intent's ride service and fare; it then builds the notification, requests updates and starts the
 * timer. Surge, fees, tolls, guidance use and the stop request arrive through flows collected in
 * onCreate. A stop sets mServiceShouldBeStopped before stopSelf, so onDestroy stores the finished
 * Trip and marks any dispatch complete.
 */
package midanix.ridemeter.deprecated.oldmeterridescreen

import android.Manifest
import android.annotation.SuppressLint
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
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONObject
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.common.lifecycle.ForegroundBackgroundListener
import midanix.ridemeter.common.util.SharedPreferencesUtils
import midanix.ridemeter.common.util.Utils
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Fee
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.GpsServiceParameters
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.Trip
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.MeterActivity
import midanix.ridemeter.screens.riding.RidingRepository
import midanix.ridemeter.screens.riding.UpdateMeterFragmentViewEvent
import midanix.ridemeter.screens.ridingv2.NavigationManager
import midanix.ridemeter.sql.SqliteUtils

/**
 * Its state is touched from the main thread (location callbacks and flow collectors), from the
 * Timer thread (MyTimerTask) and from IO coroutines (updateUI, onDestroy). Only mLocations is read
 * and written under a lock, synchronized on the service instance.
 */
class GpsService : Service() {
    /**
     * Null until onStartCommand picks a fare. A non-null value marks a running ride: repeat start
     * commands then take the short path, and timer ticks do work. Surge and fees are written into
     * this object in place.
     */
    private var mFare: Fare? = null
    /**
     * Last accepted point; each new accepted point adds its distance from this one. It is set to
     * null during a wait or pause, so the first point afterwards starts a new segment and no
     * distance is counted across the gap.
     */
    private var mLastLocation: Location? = null
    private lateinit var mLocationRequest: LocationRequest
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private lateinit var mRideService: RideService

    private var mBuilder: NotificationCompat.Builder? = null
    /**
     * Counts 500 ms timer ticks. On every tick where the count is a multiple of 10, that is every
     * 5 seconds, the state is saved.
     */
    private var mNumberOfTimerUpdates = 0
    /**
     * Assigned in onStartCommand on both the restore and the fresh path, before location updates
     * are requested or the timer is scheduled. It is appended to and encoded only inside
     * synchronized(this).
     */
    private lateinit var mLocations: MutableList<LatLng>
    /**
     * Latest total from CostUtils.getCost. It is written by the updateUI coroutine and restored
     * from saved parameters after a restart.
     */
    private var mTotalCost = 0f
    /**
     * Running distance in meters, the sum of Location.distanceTo between consecutive accepted
     * points. It is converted to miles or kilometers only for display and pricing.
     */
    private var mTotalMeters = 0f
    private var mServiceWasStarted = false
    private var myTimer: Timer? = null
    /**
     * Ride start in epoch seconds. A value of 0 means not yet set, and onStartCommand then uses
     * the current time.
     */
    private var mStartTime: Long = 0
    /**
     * Set only by onStopServiceEvent. onDestroy uses it to tell an intended stop, which stores the
     * trip, from a destroy the service did not ask for.
     */
    private var mServiceShouldBeStopped = false
    /**
     * Pending intent of the restart alarm from keepServiceOn, kept so that stopping can cancel it.
     */
    private var alarmPendingIntent: PendingIntent? = null
    private var dispatch: Dispatch? = null
    private var isForegroundServiceRunning = false
    private var wasGuidanceUsed = false

    /**
     * Fixes whose accuracy lies between maxAccuracy and 150 m are held here until an accurate fix
     * arrives or they are averaged into one point. The list is emptied whenever a point is
     * accepted.
     */
    private val inaccurateLocations = mutableListOf<Location>()
    /**
     * Wall clock milliseconds of the last accepted point. It is 0 before any point is accepted,
     * which makes the time test in onLocationChanged pass at once.
     */
    private var lastAccurateTime: Long = 0
    /**
     * Accuracy radius in meters that a fix must not exceed to be taken directly. The 50 is
     * replaced by the stored gpsAccuracyThreshold once preferences emit.
     */
    private var maxAccuracy: Int = 50
    /**
     * Milliseconds since the last accepted point, compared with wall clock differences.
     */
    private val timeThreshold = 20000
    /**
     * Meters from the last accepted point. Both this and timeThreshold must be exceeded before
     * buffered fixes are averaged. Example with maxAccuracy 50: a fix of accuracy 80 that comes 25
     * s and 200 m after the last accepted point triggers averaging, while one only 10 s later just
     * waits in the buffer.
     */
    private val distanceThreshold = 150

    private var locationCallback: LocationCallback? = null
    private var mNotificationManager: NotificationManagerCompat? = null
    private var ridingRepository: RidingRepository = RidingRepository.instance
    /**
     * Parent of the three flow collectors started in onCreate; onDestroy cancels it so they stop.
     * Being a SupervisorJob, it keeps one failing collector from cancelling the others. The scopes
     * in updateUI and onDestroy are not its children.
     */
    private val job = SupervisorJob()

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before anything is posted on gps_service_channel_id or
        // startForeground is called.
        createNotificationChannel()
        // The client exists from creation on; onStartCommand replaces it with one built from
        // baseContext.
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        }

        val params = JSONObject()
        params.put("use_kalman_location_provider", false)
        AnalyticsRepository.getInstance().track("location_provider_selected", params)

        // Collected on the main thread: toll estimates from route responses, a flag that
        // navigation guidance was used, and the stop request.
        ridingRepository.viewEffects
            .onEach {
                when (it) {
                    is RidingRepository.ViewEffects.AddRouteTollsEvent ->
                        addRouteTolls(it.routeResponse)

                    RidingRepository.ViewEffects.GuidanceUsed -> {
                        wasGuidanceUsed = true
                    }

                    RidingRepository.ViewEffects.StopService -> onStopServiceEvent()
                }
            }
            .launchIn(CoroutineScope(Dispatchers.Main + job))

        // Mid-ride fees reach the fare only while the pro subscription is enabled, and a null list
        // counts as empty. An emission that arrives before mFare is set changes nothing.
        ridingRepository.midRideFees
            .onEach {
                if (SubscriptionRepository.getInstance().isMeterProEnabled.value) {
                    onSetFeesEvent(it ?: listOf())
                }
            }
            .launchIn(CoroutineScope(Dispatchers.Main + job))

        // Each preference emission re-applies the global surge to the current fare and replaces
        // the accuracy threshold. While mFare is still null the surge is dropped; it takes effect
        // only on a later emission.
        DataStoreRepository.getInstance().userPreferencesFlow
            .onEach {
                onSurgeChangeEvent(it.surgeGlobalMultiplier)
                maxAccuracy = it.gpsAccuracyThreshold
            }
            .launchIn(CoroutineScope(Dispatchers.Main + job))
    }

    /**
     * A null response leaves any toll fee unchanged. A response without estimated prices removes
     * the toll fee.
     */
    private fun addRouteTolls(routeResponse: ApiService.RouteData?) {
        if (routeResponse == null) {
            return
        }

        val prices = routeResponse.travelAdvisory.tollInfo?.estimatedPrice
        if (prices != null) {
            // Each price is whole units plus nanos as a fraction, so units 5 with nanos 500000000
            // gives 5.5, and missing nanos count as 0. All prices are summed.
            val total = prices.sumOf { (it.units.toInt() + (it.nanos ?: 0L) / 1000000000f).toDouble() }
            ridingRepository.addOrUpdateTollFee(total.toFloat())
            return
        }
        ridingRepository.removeTollFee()
    }

    /**
     * Returns the seconds between the start of the trip and now (or the start of the current wait),
     * subtracting the recorded wait intervals.
     */
    private fun getElapsedSeconds(): Int {
        val now = System.currentTimeMillis() / 1000

        // During a wait the end point is that wait's start, so the clock stops for the wait.
        // Example: start 1000, a wait begun at 1600 and finished waits of 100 seconds in total
        // give 1600 - 1000 - 100 = 500 seconds.
        var elapsed = RidingRepository.instance.currentWaitInterval?.start_time_seconds?.toLong() ?: now
        var elapsedSeconds = elapsed - mStartTime

        RidingRepository.instance.waitIntervals.forEach {
            val duration = it.end_time_seconds - it.start_time_seconds
            elapsedSeconds -= duration
        }
        return elapsedSeconds.toInt()
    }

    /**
     * Cancels the restart alarm and the timer before stopSelf, so nothing brings the service back
     * or keeps ticking. It sets mServiceShouldBeStopped first, so onDestroy treats the stop as
     * intended and stores the trip.
     */
    private fun onStopServiceEvent() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmPendingIntent?.let { alarmManager.cancel(it); alarmPendingIntent = null }

        myTimer?.cancel()
        mServiceShouldBeStopped = true

        SharedPreferencesUtils.incrementRideCount(this)
        SharedPreferencesUtils.clearResumeRideBundle(this)
        stopSelf()
    }

    private fun onSurgeChangeEvent(surgeMultiplier: Float) {
        mFare?.surge = surgeMultiplier
    }

    private fun onSetFeesEvent(fees: List<FeeLineItem>) {
        mFare?.fees = fees
    }


    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Start flags only feed analytics; both the redelivery and the retry path go on as a
        // normal start.
        when (flags) {
            START_FLAG_REDELIVERY ->
                AnalyticsRepository.getInstance().track("gps_service_redelivered")

            START_FLAG_RETRY ->
                AnalyticsRepository.getInstance().track("gps_service_retry")
        }

        // A fare is already set, so the service is running
        if (mFare != null) {
            // Ensure that the pending intent used by the AlarmManager is updated with the
            // latest start ID
            maybeStartForegroundNotification()
            // Each call arms the next alarm with the new intent. When that alarm starts the
            // service again it lands here and arms another, giving a restart every 20 seconds
            // while a ride runs. The call above also retries going to the foreground each time.
            keepServiceOn(intent)
            // Asks the system to recreate the service and pass this intent again if the process is
            // killed.
            return START_REDELIVER_INTENT
        }

        mServiceWasStarted = true

        val rideService: RideService?
        try {
            // Reading the parcel can throw. Any failure is logged with the extras and the ride is
            // stopped; START_NOT_STICKY keeps the system from redelivering the same intent.
            rideService = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(
                    getString(R.string.ride_service),
                    RideService::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(
                    getString(R.string.ride_service)
                )
            }
        } catch (e: Exception) {
            SentryLogger.d("GPS intent extras " + intent.extras)
            SentryCrashReporter.report(e)
            onStopServiceEvent()
            return START_NOT_STICKY
        }

        // Arms the restart alarm; the early exit below cancels it again through
        // onStopServiceEvent.
        keepServiceOn(intent)
        val analytics = AnalyticsRepository.getInstance()

        // Saved parameters win over the intent. When they exist, ride service, fare, route,
        // distance, cost and start time are all restored, and the intent's ride service is not
        // used.
        val params: GpsServiceParameters? = SharedPreferencesUtils.getGpsServiceParameters(this)
        if (params != null) {
            analytics.track("contains_gps_service_bundle")

            mRideService = params.rideService
            mFare = mRideService.selectedFare
            // An absent polyline decodes to an empty route. The last decoded point becomes
            // mLastLocation, so the next accepted fix adds its distance from where the saved route
            // ended.
            mLocations = PolyUtil.decode(params.encodedPolyline ?: "").toMutableList()
            if (!mLocations.isEmpty()) {
                val latLng = mLocations[mLocations.size - 1]
                // The cast selects the constructor that takes a provider String rather than a
                // Location.
                mLastLocation = Location(null as String?)
                mLastLocation!!.latitude = latLng.latitude
                mLastLocation!!.longitude = latLng.longitude
            }
            mTotalMeters = params.totalMeters
            mTotalCost = params.totalCost
            mStartTime = params.startTime

            val json = JSONObject()
            json.put("seconds_from_start", getElapsedSeconds())
            analytics.track("restarting_gps_service", json)
        } else {
            // A fresh start needs a ride service with at least one option. Otherwise the failure
            // is reported and the service stops before any fare is set.
            if (rideService == null || rideService.options.isEmpty()) {
                SentryCrashReporter.report(NullPointerException("ride_service_was_null"))
                onStopServiceEvent()
                return START_NOT_STICKY
            }
            mRideService = rideService
            // A fare passed as its own extra wins. When that extra is absent or cannot be read,
            // the ride service's selected fare is used.
            val selectedFare = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(
                        "bundle_extra_selected_fare",
                        Fare::class.java
                    )
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Fare>("bundle_extra_selected_fare")
                }
            } catch (e: Exception) {
                SentryLogger.d("Failed to retrieve selected fare from Intent: ${e.message}")
                null
            } ?: rideService.selectedFare

            mFare = selectedFare

            // A fresh ride starts with an empty route and no last location.
            mLocations = mutableListOf()
        }

        // Optional dispatch attached to the ride; onDestroy marks it complete.
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<Dispatch>("bundle_extra_dispatch")
            ?.also {
                dispatch = it
            }

        // The flag is only ever turned on here, so a true value set by a GuidanceUsed event is
        // kept.
        if (intent.getBooleanExtra("bundle_extra_was_navigation_used", false)) {
            wasGuidanceUsed = true
        }

        // Add the rideService for the UI.
        ridingRepository.setRideService(mRideService)
        // Update the riding repository with locations
        if (mLocations.isNotEmpty()) {
            // Sends a copy of the restored route so the UI can draw it before new fixes arrive.
            ridingRepository.updateLocationList(mLocations.toList())
        }

        // A restored start time is kept. Only a fresh ride, where mStartTime is still 0, takes the
        // current time.
        if (mStartTime <= 0) {
            mStartTime = System.currentTimeMillis() / 1000
        }

        // Asks for high accuracy updates about every second, no faster than every half second,
        // batched by up to 2 seconds, and only after moving at least 5 m. The 100 ms passed to the
        // builder is replaced by setIntervalMillis.
        mLocationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 100L)
            .setMaxUpdateDelayMillis(2.toDuration(DurationUnit.SECONDS).inWholeMilliseconds)
            .setIntervalMillis(1.toDuration(DurationUnit.SECONDS).inWholeMilliseconds)
            .setMinUpdateIntervalMillis(
                0.5.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
            )
            .setMinUpdateDistanceMeters(5f)
            .build()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(baseContext)

        // Batched results go one by one, in order, through the same accuracy filter.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    onLocationChanged(location)
                }
            }
        }

        // Tapping the notification opens MeterActivity.
        val intent = Intent(this, MeterActivity::class.java)
        val activity =
            PendingIntent.getActivity(
                this,
                50,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        // The notification's cancel action sends a broadcast to CancelServiceReceiver.
        val cancelIntent = Intent(this, CancelServiceReceiver::class.java)
        val cancelServicePendingintent =
            PendingIntent.getBroadcast(
                this,
                4,
                cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        // The first content info always shows miles with a mi label, whatever fare.metric says.
        // The first timer tick replaces it with the fare's unit.
        mBuilder =
            NotificationCompat.Builder(this, "gps_service_channel_id")
                .setSmallIcon(R.drawable.ic_stat_notify_ubermeter)
                .setContentTitle(getString(R.string.notification_title))
                .setContentInfo(
                    Utils.format2Decimals(
                        CostUtils.metersToMilesOrKiloMeters(
                            mTotalMeters,
                            false
                        )
                    ) + " mi/" + Utils.formatSeconds(getElapsedSeconds())
                )
                .setContentIntent(activity)
                .setOnlyAlertOnce(true)
                .addAction(
                    R.drawable.stop_40px,
                    getString(R.string.cancel_notification),
                    cancelServicePendingintent
                )
                .setOngoing(true)
                .setContentText(Utils.format2Decimals(mTotalCost))
        // Needs mBuilder, so it must come after the builder above.
        maybeStartForegroundNotification()

        val task = MyTimerTask()
        myTimer = Timer()

        // Requesting location updates using the FusedLocationProviderClient
        try {
            // Callbacks run on the main looper. Without location permission the SecurityException
            // is reported and the service keeps running on the timer alone, adding no distance.
            fusedLocationClient!!.requestLocationUpdates(
                mLocationRequest,
                locationCallback!!,
                Looper.getMainLooper()
            )
        } catch (se: SecurityException) {
            SentryCrashReporter.report(se)
        }
        // First tick runs at once, then every 500 ms on the Timer's own thread.
        myTimer!!.schedule(task, 0, 500)
        // Assigned after the timer starts, so early ticks can find it null; updateUI skips the
        // notify call in that case.
        mNotificationManager = NotificationManagerCompat.from(this)
        return START_REDELIVER_INTENT
    }

    /**
     * When neither fine nor coarse location is granted, it posts a permission notification and
     * does not go foreground. Because onStartCommand calls it again on every alarm restart, going
     * foreground is retried roughly every 20 seconds.
     */
    private fun maybeStartForegroundNotification() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            AnalyticsRepository.getInstance().track("gps_service_no_location_permission")
            val intent = Intent(this, MeterActivity::class.java)
            val activity =
                PendingIntent.getActivity(
                    this,
                    50,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            val builder = NotificationCompat.Builder(this, "permission_channel_id")
                .setSmallIcon(R.drawable.ic_stat_notify_ubermeter)
                .setContentTitle(getString(R.string.permission_required_title))
                .setContentText(getString(R.string.please_check_permissions_for_location_service))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(activity)
                .setAutoCancel(true)
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(1, builder.build())
        } else {
            // On Android 9, skip if the service is already running in the foreground.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && isForegroundServiceRunning) {
                return
            }

            // From the foreground the service goes foreground directly. From the background it
            // tries only when the app is exempt from battery optimizations, catching any
            // SecurityException the system throws. Otherwise it stays a background service until a
            // later call succeeds.
            if (ForegroundBackgroundListener.isAppInForeground.value) {
                AnalyticsRepository.getInstance().track("app_is_in_foreground")
                // Uses the same id as the later notify calls, so each update replaces this
                // notification.
                startForeground(R.id.notification, mBuilder!!.build())
                isForegroundServiceRunning = true
            } else {
                val analytics = AnalyticsRepository.getInstance()
                analytics.track("app_is_in_background")
                var powerManager =
                    getSystemService(POWER_SERVICE) as PowerManager?
                if (powerManager!!.isIgnoringBatteryOptimizations(
                        packageName
                    )
                ) {
                    analytics.track("app_is_ignoring_optimizations")
                    try {
                        startForeground(R.id.notification, mBuilder!!.build())
                        isForegroundServiceRunning = true
                    } catch (e: SecurityException) {
                        SentryLogger.d("SecurityException: ${e.message}")
                    }
                } else {
                    analytics.track("app_is_not_ignoring_optimizations")
                }
            }
        }
    }

    private fun createNotificationChannel() {
        val name = getString(R.string.gps_service_notification_channel_name)
        val description = getString(R.string.gps_service_notification_channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // The id matches the one the ride notification builders use.
        val channel = NotificationChannel("gps_service_channel_id", name, importance)
        channel.description = description
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager!!.createNotificationChannel(channel)
    }

    /**
     * Sorts each fix into one of four cases; with maxAccuracy at 50: during a wait or pause it is
     * dropped and the segment reset, accuracy 200 is dropped, accuracy 80 is buffered, and
     * accuracy 30 is accepted. The current accuracy is published to the repository in every case.
     */
    fun onLocationChanged(location: Location) {
        val now = System.currentTimeMillis()
        val repository = RidingRepository.instance
        repository.currentGPSAccuracy = location.accuracy

        // Drop locations while waiting or while the trip is paused
        val excludeDuringWait = RemoteConfigRepository.getInstance().getBoolean("android_enable_riding_screen_refactor", true)
        // When the remote flag is false, only an active wait resets the segment, and fixes keep
        // counting while the trip is paused.
        if (repository.currentWaitInterval != null || excludeDuringWait && repository.isTripPaused()) {
            mLastLocation = null
            inaccurateLocations.clear()
        } else if (location.accuracy > 150f) {
            // Location is not accurate enough to store
        } else if (location.accuracy > maxAccuracy) {
            inaccurateLocations.add(location)
            val timeSinceLastAccurate = now - lastAccurateTime
            // With no last point the distance counts as 0, so averaging cannot fire; fixes keep
            // buffering until an accurate one arrives.
            val distanceSinceLastAccurate = mLastLocation?.distanceTo(location) ?: 0f
            if (timeSinceLastAccurate > timeThreshold && distanceSinceLastAccurate > distanceThreshold) {
                calculateAndUpdateAverageLocation()
            }
        } else {
            onCleanLocationReceived(location, now)
        }
    }

    private fun onCleanLocationReceived(location: Location, now: Long) {
        updateLocation(location)
        mLastLocation = location
        lastAccurateTime = now
        inaccurateLocations.clear() // Clear inaccurate readings as we now have a good one
    }

    /**
     * Takes a weighted mean of the buffered fixes. Each weight is how far a fix's accuracy exceeds
     * the threshold, relative to the threshold: with maxAccuracy 50, accuracy 100 weighs 1 and
     * accuracy 75 weighs 0.5. The averaged point goes through updateLocation like an accepted fix,
     * and the buffer is emptied either way.
     */
    private fun calculateAndUpdateAverageLocation() {
        var totalLatitude = 0.0
        var totalLongitude = 0.0
        var totalWeight = 0f

        for (location in inaccurateLocations) {
            val relativeAccuracy = (location.accuracy - maxAccuracy) / maxAccuracy
            totalWeight += relativeAccuracy
            totalLatitude += location.latitude * relativeAccuracy
            totalLongitude += location.longitude * relativeAccuracy
        }
        // Skips the division when the weights sum to zero or less, as with an empty buffer or
        // after the threshold has risen above the buffered accuracies.
        if (totalWeight > 0) {
            val averageLatitude = totalLatitude / totalWeight
            val averageLongitude = totalLongitude / totalWeight
            val averagedLocation = Location("").apply {
                latitude = averageLatitude
                longitude = averageLongitude
            }
            updateLocation(averagedLocation)
        }
        inaccurateLocations.clear()
    }

    /**
     * Resets the accuracy timer and buffer, then adds the segment from the previous point when
     * there is one. It appends the point and hands the repository a copy of the whole route, both
     * under the lock, so a concurrent encode never sees the list mid-change.
     */
    private fun updateLocation(location: Location) {
        lastAccurateTime = System.currentTimeMillis()
        inaccurateLocations.clear()

        if (mLastLocation != null) {
            mTotalMeters += mLastLocation!!.distanceTo(location)
            mLastLocation = location
            synchronized(this) {
                mLocations.add(LatLng(mLastLocation!!.latitude, mLastLocation!!.longitude))
                RidingRepository.instance.updateLocationList(mLocations.toList())
            }
        } else {
            mLastLocation = location
            synchronized(this) {
                mLocations.add(LatLng(mLastLocation!!.latitude, mLastLocation!!.longitude))
                RidingRepository.instance.updateLocationList(mLocations.toList())
            }
        }
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Runs on the Timer thread every 500 ms. While no fare is set it only counts.
     */
    private inner class MyTimerTask : TimerTask() {
        override fun run() {
            if (mFare != null) {
                if (mNumberOfTimerUpdates % 10 == 0) {
                    saveGpsServiceState()
                }
                updateUI()
            }
            mNumberOfTimerUpdates++
        }
    }

    /**
     * Saves progress when the app's task is removed, so a restart can resume from it.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        saveGpsServiceState()
    }

    /**
     * Every destroy cancels the collectors, the timer and location updates and stops navigation.
     * Only an intended stop with a fare goes on to store the trip.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()

        myTimer?.cancel()
        locationCallback?.let { callback ->
            fusedLocationClient?.apply {
                removeLocationUpdates(callback)
            }
        }
        fusedLocationClient = null
        locationCallback = null
        NavigationManager.getInstance().stopNavigation()

        // This path writes no trip; it only sends the report.
        if (!mServiceShouldBeStopped) {
            // The service was destroyed without the ride being stopped
            SentryCrashReporter.report(Exception("Service destroyed unexpectedly"))
        } else if (mFare != null) {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmPendingIntent?.let { alarmManager.cancel(it); alarmPendingIntent = null }
            // The end time is fixed here, so the stored trip ends at the stop even though the
            // write runs later.
            val endTime = System.currentTimeMillis() / 1000
            // A final refresh; with mServiceShouldBeStopped set, the status reads ride ended.
            updateUI()
            val intent = Intent(this, MeterActivity::class.java)
            val activity =
                PendingIntent.getActivity(
                    this,
                    50,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            // This last notification is not ongoing and has no cancel action, so the user can
            // dismiss it.
            mBuilder =
                NotificationCompat.Builder(this, "gps_service_channel_id")
                    .setSmallIcon(R.drawable.ic_stat_notify_ubermeter)
                    .setContentTitle(getString(R.string.notification_title))
                    .setContentInfo(
                        Utils.format2Decimals(
                            CostUtils.metersToMilesOrKiloMeters(
                                mTotalMeters,
                                false
                            )
                        ) + " mi/" + Utils.formatSeconds(getElapsedSeconds())
                    )
                    .setContentIntent(activity)
                    .setContentText(Utils.format2Decimals(mTotalCost))
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                mNotificationManager!!.notify(R.id.notification, mBuilder!!.build())
            }

            // Runs on a scope not tied to the service, so the write can finish after the service
            // is gone. Errors go to ApiService's handler.
            CoroutineScope(Dispatchers.IO).launch(ApiService.coroutineExceptionHandler) {
                val currentDispatch = dispatch
                if (currentDispatch != null) {
                    // Mark the dispatch as complete
                    val updatedDispatch = currentDispatch.copy(dispatch_status = DispatchStatus.COMPLETE, is_dirty = true)
                    DispatchRepository.getInstance().updateItem(updatedDispatch)
                }

                val waitIntervals = RidingRepository.instance.waitIntervals
                // Each stored trip gets a new random client id, which is also passed to the
                // repository after insertion.
                val trip = Trip(
                    meters = mTotalMeters,
                    endDate = endTime,
                    startDate = mStartTime,
                    fareInfo = mFare!!,
                    fees = getCurrentFees(),
                    trip_wait_intervals = waitIntervals,
                    encoded_polyline_locations = synchronized(this@GpsService) {
                        PolyUtil.encode(
                            mLocations.filterNotNull()
                        )
                    },
                    was_guidance_used = wasGuidanceUsed,
                    is_from_trip_estimate = false,
                    server_id = null,
                    client_id = UUID.randomUUID().toString(),
                    internal_note = currentDispatch?.notes_for_driver,
                    start_timestamp_tz = formatTimestampWithTimezone(mStartTime),
                    end_timestamp_tz = formatTimestampWithTimezone(endTime),
                )

                // The insert comes before onTripCompleted, so the repository hears about a trip
                // that is already stored.
                SqliteUtils.getInstance().insertTrip(trip)

                RidingRepository.instance.onTripCompleted(trip.client_id)

                // real_trip_completed is tracked only when isTripReal accepts the trip;
                // trip_completed is tracked for every trip.
                if (isTripReal(trip)) {
                    AnalyticsRepository.getInstance().track("real_trip_completed")
                }
                AnalyticsRepository.getInstance().track("trip_completed")
            }

            mServiceWasStarted = false
        }
    }

    /**
     * Arms a one-shot alarm that starts the service with this intent 20 seconds from now. The
     * alarm wakes the device and fires even when idle. On API level S and later, without exact
     * alarm permission, no alarm is set.
     */
    private fun keepServiceOn(intent: Intent) {
        // Start the service again 20 seconds later
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmPendingIntent = PendingIntent.getService(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            val triggerAtMillis = SystemClock.elapsedRealtime() + 20000

            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAtMillis,
                checkNotNull(alarmPendingIntent)
            )
        }
    }

    /**
     * Computes the cost breakdown on the calling thread and the full cost in an IO coroutine, then
     * updates the notification and sends a view event to RidingRepository. It is called on every
     * timer tick and once from onDestroy.
     */
    fun updateUI() {
        // During a wait the time cost stops at the wait's start. The wait itself is charged by
        // CostUtils from currentWaitInterval.
        val elapsedEndTime = RidingRepository.instance.currentWaitInterval?.start_time_seconds?.toLong()
            ?: (System.currentTimeMillis() / 1000) // Converting to seconds

        var fareStringId = 0
        val metric = mFare?.metric == true
        val fareString: String = if (metric) {
            getString(R.string.notification_unit_metric)
        } else {
            getString(R.string.notification_unit_emperial)
        }
        val distance = Utils.format1Decimals(
            CostUtils.metersToMilesOrKiloMeters(
                mTotalMeters,
                metric
            )
        )
        // Distance and time costs are computed here only for the breakdown in the view event;
        // getCost recomputes them for the total.
        val distanceCost = CostUtils.getDistanceCost(mFare!!, mTotalMeters)
        val timeCost = CostUtils.getTimeCost(
            mFare!!,
            mStartTime,
            elapsedEndTime,
            RidingRepository.instance.waitIntervals
        )

        CoroutineScope(Dispatchers.IO).launch {
            // Reads the current preferences once per tick to decide whether the minimum fare
            // applies.
            val userPreferences = DataStoreRepository.getInstance().userPreferencesFlow.first()
            val isMinimumFareOn = userPreferences.isMinimumFareAlwaysOn
            val waitIntervals = RidingRepository.instance.waitIntervals

            // A throwaway trip used only to price the ride; its random client id is never stored.
            val newTrip = Trip(
                meters = mTotalMeters,
                endDate = elapsedEndTime,
                startDate = mStartTime,
                fareInfo = mFare!!,
                fees = getCurrentFees(),
                trip_wait_intervals = waitIntervals,
                encoded_polyline_locations = synchronized(this@GpsService) {
                    PolyUtil.encode(
                        mLocations.filterNotNull()
                    )
                },
                was_guidance_used = wasGuidanceUsed,
                is_from_trip_estimate = false,
                server_id = null,
                client_id = UUID.randomUUID().toString(),
                internal_note = null,
                start_timestamp_tz = formatTimestampWithTimezone(mStartTime),
                end_timestamp_tz = formatTimestampWithTimezone(elapsedEndTime),
            )
            val currentWaitInterval = RidingRepository.instance.currentWaitInterval
            val cost = CostUtils.getCost(newTrip, isMinimumFareOn, currentWaitInterval)
            mTotalCost = cost.totalCost
            val costString: String
            // A total of exactly 0 shows 0.00 with the locating status instead of ride in
            // progress.
            if (mTotalCost == 0f) {
                costString = "0.00"
                fareStringId = R.string.locating
            } else {
                costString = CurrencyUtil.formatCurrency(mTotalCost.toDouble())
                fareStringId = R.string.ride_in_progress
            }
            // Once the ride is stopping, the status reads ride ended whatever the cost.
            val gpsTitleId =
                if (mServiceShouldBeStopped) R.string.ride_ended else fareStringId
            // Content info reads distance, unit label and whole minutes; for example, 125 elapsed
            // seconds show as 2.
            mBuilder!!.setContentText(costString).setContentInfo(
                distance + fareString + (getElapsedSeconds() / 60) + getString(
                    R.string.minute
                )
            )
            if (ContextCompat.checkSelfPermission(
                    this@GpsService,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                if (mNotificationManager != null) {
                    mNotificationManager!!.notify(R.id.notification, mBuilder!!.build())
                }
            }

            // Amounts are formatted with CurrencyUtil for the meter screen, and the last argument
            // is passed as null.
            val viewEvent = UpdateMeterFragmentViewEvent(
                location = mLastLocation,
                status = gpsTitleId,
                distance = distance,
                totalCost = costString,
                time = Utils.formatSeconds(getElapsedSeconds()),
                distanceCost = CurrencyUtil.formatCurrency(distanceCost.toDouble()),
                timeCost = CurrencyUtil.formatCurrency(timeCost.toDouble()),
                taxCost = CurrencyUtil.formatCurrency(cost.taxCost.toDouble()),
                waitCost = CurrencyUtil.formatCurrency(cost.waitCost.toDouble()),
                null,
            )
            RidingRepository.instance.onUpdateMeterViewEvent(viewEvent)
        }
    }

    /**
     * Builds fees from mid-ride line items only while the pro subscription is enabled; otherwise
     * there are none. Each fee is non-taxable, so CostUtils adds it after tax: a 20.00 fare with
     * 10% tax and a 5.00 fee totals 20 + 5 + 2 = 27.
     */
    private fun getCurrentFees(): List<Fee> {
        val midRideFeeLineItems = if (SubscriptionRepository.getInstance().isMeterProEnabled.value) {
            ridingRepository.midRideFees.value ?: listOf()
        } else {
            listOf()
        }

        return midRideFeeLineItems.map { feeLineItem ->
            Fee(
                feeLineItem.name,
                CurrencyUtil.convertToDouble(feeLineItem.currency, feeLineItem.unitAmount).toFloat(),
                false,
                feeLineItem.id
            )
        }
    }

    /**
     * Stores service, route, cost, distance and start time for onStartCommand to restore. The null
     * check also guarantees mRideService is set, since both start paths assign it before mFare.
     */
    private fun saveGpsServiceState() {
        if (mFare == null) {
            return
        } else {
            val params = GpsServiceParameters(
                rideService = mRideService,
                encodedPolyline = synchronized(this@GpsService) {
                    PolyUtil.encode(
                        mLocations.filterNotNull()
                    )
                },
                totalCost = mTotalCost,
                totalMeters = mTotalMeters,
                startTime = mStartTime
            )

            SharedPreferencesUtils.setGpsServiceParameters(this@GpsService, params)
        }
    }

    /**
     * Renders epoch seconds in the device's time zone as ISO 8601 with the zone offset.
     */
    private fun formatTimestampWithTimezone(timestampSeconds: Long): String {
        val instant = Instant.ofEpochSecond(timestampSeconds)
        val zonedDateTime = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault())

        return zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }

    companion object
}

/**
 * Counts a trip as real when it covers 500 m to 1000 km, lasts 5 minutes to 12 hours and averages
 * 5 to 120 km/h. Example: 3000 m in 15 minutes is 12 km/h and passes; a trip with no elapsed time
 * gets speed 0 and fails.
 */
fun isTripReal(trip: Trip): Boolean {
    val minutes = (trip.endDate - trip.startDate) / 60.0
    val hours = minutes / 60.0
    val kilometers = trip.meters / 1000.0
    val kilometersPerHour = if (hours > 0) kilometers / hours else 0.0

    return trip.meters >= 500f &&
        trip.meters <= 1_000_000f &&
        minutes >= 5.0 && minutes <= 60.0 * 12.0 && // In minutes
        kilometersPerHour >= 5.0 && kilometersPerHour <= 120.0 // In kilometers per hour
}
