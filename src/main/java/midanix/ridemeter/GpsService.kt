/*
 * Runs a ride meter as a started Android service: it takes fused GPS fixes, adds the straight-line
 * distance from each fix to the one before it, and keeps the visited points as a path. A 500 ms
 * timer prices the trip through CostUtils and pushes the result to an ongoing notification and to
 * RidingRepository. Every 30th tick it saves a snapshot to SharedPreferences, so a restarted
 * instance can resume the ride. Flows collected on the main thread update the destination, fees,
 * surge and stop requests. onStartCommand must finish setup before the timer or callback exist,
 * and onDestroy saves a trip only after onStopServiceEvent has set the stop flag.
 */
package midanix.ridemeter

import android.Manifest
import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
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
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.maps.android.PolyUtil
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.events.UpdateMeterFragmentViewEvent
import midanix.ridemeter.fees.CurrencyAmountUntilUtil
import midanix.ridemeter.fleet.incoming_dispatch.DispatchRepository
import midanix.ridemeter.lifecycle.ForegroundBackgroundListener
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Fee
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.GpsServiceParameters
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.Trip
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.riding.RidingRepository
import midanix.ridemeter.sql.SqliteUtils
import midanix.ridemeter.utils.CostUtils
import midanix.ridemeter.utils.SharedPreferencesUtils
import midanix.ridemeter.common.util.Utils

/**
 * State is split between the main thread (flow collectors, location callback) and the Timer thread
 * and IO coroutines started by updateUI, which read the same fields.
 */
class GpsService : Service() {
    /**
     * Previous accepted fix, from which the next distance is measured. It is null until the first
     * fix, or it is rebuilt from the last restored path point.
     */
    private var mLastLocation: Location? = null

    /**
     * Sum of straight-line meters between consecutive accepted fixes. It is restored from the
     * snapshot on restart.
     */
    private var mTotalMeters = 0.0f
    /**
     * Overwritten with the priced total on every updateUI call and saved in each snapshot.
     */
    private var mTotalCost = 0.0f

    // a timestamp in seconds
    private var mStartTime: Long = 0

    /**
     * Built in onStartCommand; lateinit, so reading it earlier throws.
     */
    private lateinit var mLocationRequest: LocationRequest

    /**
     * Set by pin-drop events or restored from the snapshot, and written back into each snapshot.
     */
    private var destinationLocation: LatLng? = null

    private var fusedLocationClient: FusedLocationProviderClient? = null
    private lateinit var mRideService: RideService

    /**
     * Runs MyTimerTask every 500 ms on its own thread; cancelled on stop and in onDestroy.
     */
    private var myTimer: Timer? = null

    /**
     * Path of accepted fixes. Appends happen under synchronized(this), and readers take toList
     * copies.
     */
    private lateinit var mLocations: MutableList<LatLng>

    /**
     * Tick counter; modulo 30 selects the snapshot ticks, every 15 s at a 500 ms period.
     */
    private var mNumberOfTimerUpdates = 0

    /**
     * Set only by onStopServiceEvent. It tells a user stop apart from destruction by the system in
     * onDestroy, and it switches the meter text to ride ended.
     */
    private var mServiceShouldBeStopped: Boolean = false

    /**
     * Alarm intent created by keepServiceOn; cancelled on stop.
     */
    private var alarmPendingIntent: PendingIntent? = null

    private var mBuilder: NotificationCompat.Builder? = null
    private var mNotificationManager: NotificationManagerCompat? = null

    /**
     * Taken from the start intent; marked complete when the trip is saved.
     */
    private var dispatch: Dispatch? = null

    // this is charged outside fare
    private var tollFee: Fee? = null


    /**
     * Set by a repository event or an intent extra, and stored on each Trip.
     */
    private var wasGuidanceUsed: Boolean = false

    /**
     * Checked only on API 28 in maybeStartForegroundNotification; set true after startForeground
     * returns.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private var isForegroundServiceRunning = false

    // all meter info resides here

    private var mFare: Fare? = null

    /**
     * Singleton that supplies the view effects and receives locations, meter updates and trip
     * completion.
     */
    private var ridingRepository = RidingRepository.getInstance()

    /**
     * Parent of the three flow collectors launched in onCreate; cancelled in onDestroy so they
     * stop. As a SupervisorJob, one failing child does not cancel the others.
     */
    private val job: CompletableJob = SupervisorJob()


    /**
     * The channel is created before any notification can be posted. The collectors act on mFare,
     * which stays null until onStartCommand, so surge or fee emissions arriving earlier are
     * dropped by the safe calls.
     */
    public override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        }

        // Each repository effect maps to one handler; StopService ends the ride through
        // onStopServiceEvent.
        ridingRepository.viewEffects.onEach {
            when (it) {
                RidingRepository.ViewEffects.StopService -> {
                    onStopServiceEvent()
                }
                is RidingRepository.ViewEffects.DropDestinationPinEvent -> {
                    onDestinationChangeEvent(it.destination)
                }
                is RidingRepository.ViewEffects.AddRouteTollsEvent -> {
                    addRouteTolls(it.routeResponse)
                }
                RidingRepository.ViewEffects.GuidanceUsed -> {
                    wasGuidanceUsed = true
                }
            }
        }.launchIn(CoroutineScope(Dispatchers.Main + job))


        // Fee lists are applied only while meter pro is enabled; a null emission becomes an empty
        // list and clears the fare's fees.
        ridingRepository.feeLineItems.onEach {
            if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
                onSetFeesEvent(it ?: emptyList())
            }
        }.launchIn(CoroutineScope(Dispatchers.Main + job))


        // Each preference emission overwrites the live fare's surge multiplier.
        DataStoreRepository.getInstance(application).userPreferencesFlow.onEach {
            onSurgeChangeEvent(it.surgeGlobalMultiplier)
        }.launchIn(CoroutineScope(Dispatchers.Main + job))
    }


    /**
     * Returns early on a null response. It leaves any earlier tollFee unchanged when the route
     * carries no toll info.
     */
    private fun addRouteTolls(routeResponse: ApiService.RouteData?) {
        if (routeResponse == null) return
        // Adds whole units and nanos / 1e9 over every estimated price. For example, units 3 and
        // nanos 500_000_000 give 3.5, and a missing nanos counts as 0. An empty list sums to 0.0.
        val value = routeResponse.travelAdvisory.tollInfo?.estimatedPrice?.sumOf {
            it.units.toInt().plus((it.nanos ?: 0L).div(1_000_000_000f)).toDouble()
        }
        // A non-null sum replaces any previous toll fee under the same fixed id; the fee is kept
        // outside the fare's own fees.
        if (value != null) {
            tollFee = Fee(
                memo = "Tolls",
                price = value.toFloat(),
                taxable = false,
                id = "5c3a0dfa-2bb2-4424-a27e-9280da3d644c"
            )
        }
    }
    /**
     * Wall-clock seconds since mStartTime; for example, start 1000 and now 1090 give 90.
     */
    private fun getElapsedSeconds(): Int = (System.currentTimeMillis() / 1000 - mStartTime).toInt()
    private fun onDestinationChangeEvent(destination: LatLng) {
        destinationLocation = destination
    }

    /**
     * The alarm is cancelled first so the 20 s heartbeat cannot start the service again. The stop
     * flag is set before stopSelf so onDestroy takes the path that saves the trip.
     */
    private fun onStopServiceEvent() {
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmPendingIntent?.let {
            alarmManager.cancel(it)
            alarmPendingIntent = null
        }
        myTimer?.cancel()
        FirebaseAnalytics.getInstance(this).logEvent("trip_completed", null)
        mServiceShouldBeStopped = true
        SharedPreferencesUtils.incrementRideCount(this)
        SharedPreferencesUtils.clearResumeRideBundle(this)
        stopSelf()
    }

    /**
     * Ignored while no fare exists yet.
     */
    private fun onSurgeChangeEvent(surgeMultiplier: Float) {
        mFare?.apply {
            surge = surgeMultiplier
        }
    }

    /**
     * Replaces the fare's fee list wholesale.
     */
    private fun onSetFeesEvent(fees: List<FeeLineItem>) {
        mFare?.fees = fees
    }


    /**
     * True once onStartCommand gets past the already-running check; reported by onDestroy when
     * mFare was null, and reset at its end.
     */
    private var mServiceWasStarted = false
    /**
     * Setup restores from a saved snapshot if one exists; otherwise it reads the RideService
     * extra. It then builds the location request, callback and notification, goes foreground, and
     * starts updates and the timer. START_REDELIVER_INTENT asks the system to redeliver the intent
     * after a kill.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        // Start flags are only logged; they do not change the setup path.
        when (flags) {
            START_FLAG_RETRY -> FirebaseAnalytics.getInstance(this)
                .logEvent("gps_service_retry", null)

            START_FLAG_REDELIVERY -> FirebaseAnalytics.getInstance(this)
                .logEvent("gps_service_redelivered", null)

            else -> FirebaseAnalytics.getInstance(this).logEvent("gps_service_started", null)
        }
        // Runs on every start, including repeats, and schedules another 20 s alarm. That alarm
        // delivers the same intent back here, which gives a heartbeat while the service lives.
        keepServiceOn(intent)


        // Already running: only make sure the service is in the foreground
        if (mFare != null) {
            // Repeat starts stop here, so a second timer or location callback is never created.
            maybeStartForegroundNotification()
            return START_REDELIVER_INTENT
        }

        mServiceWasStarted = true

        // A saved snapshot takes priority over the intent extras.
        val gpsServiceParameters = SharedPreferencesUtils.getGpsServiceParameters(this)

        if (gpsServiceParameters != null) {
            FirebaseAnalytics.getInstance(this).logEvent("contains_gps_service_bundle", null)
            // For example, a snapshot start time 300 s in the past logs seconds_from_start 300.
            FirebaseAnalytics.getInstance(this).logEvent(
                "restarting_gps_service",
                Bundle().apply { putInt("seconds_from_start", (System.currentTimeMillis() / 1000 - gpsServiceParameters.startTime).toInt()) })
            mRideService = gpsServiceParameters.rideService
            mFare = mRideService.selectedFare
            destinationLocation = gpsServiceParameters.destinationPlace?.latLng?.let {
                LatLng(it.latitude, it.longitude)
            }
            // A missing polyline decodes from the empty string to no points.
            mLocations =
                PolyUtil.decode(gpsServiceParameters.encodedPolyline ?: "").toMutableList()
            // The last restored point becomes mLastLocation. The next fix then adds distance from
            // where the saved path ended, instead of being treated as the first fix.
            if (mLocations.isNotEmpty()) {
                val locationInArray = mLocations[mLocations.size - 1]
                mLastLocation = Location(null as String?).apply {
                    latitude = locationInArray.latitude
                    longitude = locationInArray.longitude
                }
            }
            mTotalMeters = gpsServiceParameters.totalMeters
            mTotalCost = gpsServiceParameters.totalCost
            // Keeping the saved start time keeps elapsed time and time cost continuous across a
            // restart.
            mStartTime = gpsServiceParameters.startTime
        } else {
            // With no snapshot and no ride-service extra, the start is recorded and stopped.
            // onDestroy then returns early because mFare is still null.
            if (!intent.hasExtra(getString(R.string.ride_service))) {
                FirebaseAnalytics.getInstance(application).logEvent("ride_service_was_null", null)
                FirebaseCrashlytics.getInstance().recordException(NullPointerException("ride_service_was_null"))
                onStopServiceEvent()
                return START_NOT_STICKY
            }
            // checkNotNull throws IllegalStateException if the extra key exists but holds no
            // parcelable.
            mRideService = checkNotNull(intent.getParcelableExtra(getString(R.string.ride_service)))
            // Empty options are only logged; the ride continues.
            if (mRideService.options.isEmpty()) {
                  FirebaseAnalytics.getInstance(application).logEvent(
                      "ride_service_options_was_empty",
                      Bundle().apply { putString("ride_service_name", mRideService.name) })
            }

            mFare = mRideService.selectedFare
            // A fresh ride starts with an empty path.
            mLocations = ArrayList()
        }

        // The dispatch is replaced only when the extra is present.
        intent.getParcelableExtra<Dispatch?>("bundle_extra_dispatch")?.let {
            dispatch = it
        }
        // An intent extra can only turn guidance on, never off.
        if (intent.getBooleanExtra("bundle_extra_was_navigation_used", false)) {
            wasGuidanceUsed = true
        }

        // Publishes the service and any restored path to the repository before the first fix
        // arrives.
        ridingRepository.setRideService(mRideService)
        if (mLocations.isNotEmpty()) {
            ridingRepository.updateLocationList(mLocations.toList())
        }
        // A start time of 0 marks a fresh ride; a restored ride keeps its saved value.
        if (mStartTime <= 0) {
            mStartTime = System.currentTimeMillis() / 1000
        }

        //Set the min & max and interval for location update in milliseconds
        //Set the priority of the request
        mLocationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            100L // overridden by setIntervalMillis below
        )
            .setMaxUpdateDelayMillis(2.toDuration(DurationUnit.SECONDS).inWholeMilliseconds)
            .setIntervalMillis(1.toDuration(DurationUnit.SECONDS).inWholeMilliseconds)
            .setMinUpdateIntervalMillis(0.5.toDuration(DurationUnit.SECONDS).inWholeMilliseconds)
            .setMinUpdateDistanceMeters(5.0F)
            .setWaitForAccurateLocation(true)
            .build()

        // The client is replaced here, whatever onCreate created.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(baseContext)
        // Batched fixes are handed over one by one, oldest first, on the main looper passed to
        // requestLocationUpdates.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    onLocationChanged(location)
                }
            }
        }


        // Request code 50 is shared with the other MainActivity intents here, so
        // FLAG_UPDATE_CURRENT reuses one PendingIntent.
        val intentMainActivity = Intent(this, MainActivity::class.java)
        val resultPI = PendingIntent.getActivity(
            this,
            50,
            intentMainActivity,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The notification's cancel action broadcasts to CancelServiceReceiver.
        val buttonIntent = Intent(this, CancelServiceReceiver::class.java)
        val cancelButton: PendingIntent = PendingIntent.getBroadcast(this, 4, buttonIntent,  PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Kept in a field because updateUI rewrites its text each tick. The initial distance is
        // always shown in miles, and later ticks use the fare's unit.
        mBuilder =
            NotificationCompat.Builder(this, "gps_service_channel_id")
                .setSmallIcon(R.drawable.ic_steering_wheel_white)
                .setContentTitle(getString(R.string.notification_title))
                .setContentInfo(
                    Utils.format2Decimals(
                        CostUtils.metersToMilesOrKiloMeters(
                            mTotalMeters,
                            false
                        )
                    ) + " mi/" + Utils.formatSeconds(
                        getElapsedSeconds()
                    )
                )
                .setContentIntent(resultPI)
                .setOnlyAlertOnce(true).addAction(
                    R.drawable.stop_40px,
                    getString(R.string.cancel_notification),
                    cancelButton
                )
                .setOngoing(true)
                .setContentText(Utils.format2Decimals(mTotalCost))

        // Foreground promotion is tried before location updates and the timer start.
        maybeStartForegroundNotification()
        val myTask = MyTimerTask()
        myTimer = Timer()
        // A SecurityException from a missing permission is only recorded. The timer still starts,
        // so time cost keeps accruing without distance.
        try {
            fusedLocationClient!!.requestLocationUpdates(
                mLocationRequest,
                locationCallback!!,
                Looper.getMainLooper()
            )
        } catch (se: SecurityException) {
            FirebaseCrashlytics.getInstance().recordException(se)
        }
        // No initial delay, then a 500 ms period; the first tick runs immediately.
        myTimer!!.schedule(myTask, 0, 500L)
        // Used by updateUI and onDestroy to repost the meter notification under R.id.notification.
        mNotificationManager = NotificationManagerCompat.from(this)
        return START_REDELIVER_INTENT
    }

    /**
     * Without either location permission, this posts a tap-to-open notice with id 1 and returns
     * without going foreground. It also skips promotion when the service is already foreground.
     * Otherwise it promotes directly while the app is visible, and from the background only when
     * battery optimizations are ignored.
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
            FirebaseAnalytics.getInstance(this).logEvent("gps_service_no_location_permission", null)
            val intent = Intent(this, MainActivity::class.java)
            val resultPI = PendingIntent.getActivity(this, 50, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val notification = NotificationCompat.Builder(this, "permission_channel_id")
                .setSmallIcon(R.drawable.ic_steering_wheel_white)
                .setContentTitle(getString(R.string.permission_required_title))
                .setContentText(getString(R.string.please_check_permissions_for_location_service))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                // Set the intent that will fire when the user taps the notification
                .setContentIntent(resultPI)
                .setAutoCancel(true)

            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(1, notification.build())
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && foregroundServiceType != 0) {
            // already running as a typed foreground service
            return
        }

        // On Android 9 track whether the foreground service is already running
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && isForegroundServiceRunning) {
            return
        }

        // Foreground start is attempted unconditionally while the app is visible.
        if (ForegroundBackgroundListener.isAppInForeground.value) {
            FirebaseAnalytics.getInstance(this).logEvent("app_is_in_foreground", null)
            startForeground(R.id.notification, mBuilder!!.build())
            isForegroundServiceRunning = true
        } else {
            FirebaseAnalytics.getInstance(this).logEvent("app_is_in_background", null)
            val pm = (getSystemService(POWER_SERVICE) as PowerManager)
            // From the background, promotion is attempted only with the battery-optimization
            // exemption; otherwise it is just logged.
            if (pm.isIgnoringBatteryOptimizations(
                    packageName
                )
            ) {
                FirebaseAnalytics.getInstance(this).logEvent("app_is_ignoring_optimizations", null)
                try {
                    startForeground(R.id.notification, mBuilder!!.build())
                    isForegroundServiceRunning = true
                } catch (se: SecurityException) {
                    FirebaseCrashlytics.getInstance().recordException(se);
                }
            } else {
                FirebaseAnalytics.getInstance(this).logEvent("app_is_not_ignoring_optimizations", null)
            }
        }
    }

    /**
     * The channel id must match the one used by every meter notification builder in this class.
     */
    private fun createNotificationChannel() {
        val name = getString(R.string.gps_service_notification_channel_name)
        val description =
            getString(R.string.gps_service_notification_channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel("gps_service_channel_id", name, importance)
        channel.description = description
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        val notificationManager = getSystemService(
            NotificationManager::class.java
        )
        notificationManager!!.createNotificationChannel(channel)
    }

    /**
     * Runs on the Timer's thread, not the main thread. It does nothing but count until mFare is
     * set.
     */
    private inner class MyTimerTask : TimerTask() {

        override fun run() {
            if (mFare != null) {

                // Every 15 seconds
                if (mNumberOfTimerUpdates % 30 == 0) {

                    // Snapshots fall on ticks 0, 30 and 60, at 0 s, 15 s and 30 s. The destination
                    // is stored as a Place with empty strings, and only its coordinates are read
                    // back on restore.
                    val gpsServiceParameters = GpsServiceParameters(
                            mRideService,
                            destinationLocation?.let { ApiService.Place("", "", ApiService.LatLng(it.latitude, it.longitude)) },
                            PolyUtil.encode(mLocations.toList()),
                            mTotalCost,
                            mTotalMeters,
                            mStartTime
                    )
                    SharedPreferencesUtils.setGpsServiceParameters(this@GpsService, gpsServiceParameters)
                }
                // The meter is repriced and redisplayed every 500 ms.
                updateUI()
            }
            // The counter advances even while mFare is null.
            mNumberOfTimerUpdates += 1
        }
    }

    /**
     * Created in onStartCommand; removed and nulled in onDestroy.
     */
    private var locationCallback: LocationCallback? = null


    /**
     * When the remote flag is on, fixes whose accuracy radius exceeds max_location_accuracy are
     * dropped without moving mLastLocation. For example, a maximum of 20 drops a fix with accuracy
     * 35. The first accepted fix only seeds the path and adds no distance.
     */
    fun onLocationChanged(location: Location) {
        Log.d("gps service", "onLocationChanged: ${location.accuracy}")
        if (FirebaseRemoteConfig.getInstance().getBoolean("should_check_location_accuracy")) {
            if (location.accuracy > FirebaseRemoteConfig.getInstance().getLong("max_location_accuracy")) {
                return
            }
        }
        if (mLastLocation == null) {
            mLastLocation = location
            // The repository receives a copy, so later appends do not change the list it holds.
            synchronized(this) {
                mLocations.add(
                        LatLng(
                                mLastLocation!!.latitude,
                                mLastLocation!!.longitude
                        )
                )
                RidingRepository.getInstance().updateLocationList(mLocations.toList())
            }
            return
        }
        // For example, fixes 30 m apart add 30 to mTotalMeters, so the total is the length of the
        // recorded polyline.
        val distanceTraveled = mLastLocation!!.distanceTo(location).toDouble()
        mTotalMeters += distanceTraveled.toFloat()
        mLastLocation = location
        synchronized(this) {
            mLocations.add(
                    LatLng(
                            mLastLocation!!.latitude,
                            mLastLocation!!.longitude
                    )
            )
            RidingRepository.getInstance().updateLocationList(mLocations.toList())
        }
    }

    /**
     * Start-only service; binding is not supported.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * show how much the ride costs.
     */
    fun updateUI() {
        // Distance and time costs are computed on the calling thread. The full price, with fees
        // and minimum fare, is computed in a fresh IO coroutine that is not tied to job; it writes
        // mTotalCost and posts to both the notification and the repository.
        val endTime = System.currentTimeMillis() / 1000
        var driverText: Int
        // The unit label follows the fare's metric setting.
        val unit: String = if (mFare!!.metric) {
            getString(R.string.notification_unit_metric)
        } else {
            getString(R.string.notification_unit_emperial)
        }
        val milesString = Utils.format1Decimals(
            CostUtils.metersToMilesOrKiloMeters(
                mTotalMeters,
                mFare!!.metric
            )
        )
        // These components are shown separately in the meter view.
        val distanceCost = CostUtils.getDistanceCost(mFare!!, mTotalMeters)
        val timeCost = CostUtils.getTimeCost(mFare!!, mStartTime, endTime)
        CoroutineScope(Dispatchers.IO).launch {
            val context = this@GpsService
            // The minimum-fare preference is read inside the coroutine on each tick.
            val minFare = DataStoreRepository.getInstance(application).getMinimumFareEnabled()
            // A throwaway Trip with a random client_id is built only to price the ride.
            val cost = CostUtils.getCost(Trip(
                mTotalMeters,
                endTime,
                mStartTime,
                mFare!!,
                getCurrentFees(),
                encoded_polyline_locations = PolyUtil.encode(mLocations.toList()),
                server_id = null,
                is_from_trip_estimate = false,
                was_guidance_used = wasGuidanceUsed,
                client_id = UUID.randomUUID().toString()),
                minFare
            )
            mTotalCost = cost.totalCost
            val taxCost = cost.taxCost
            // A zero total shows the locating text with 0.00; any other total shows ride in
            // progress with currency formatting.
            val costString = if (mTotalCost == 0F) {
                driverText = R.string.locating
                "0.00"
            } else {
                driverText = R.string.ride_in_progress
                Utils.formatCurrency(mTotalCost, context)
            }
            // After a stop, the text always reads ride ended.
            if (mServiceShouldBeStopped) {
                driverText = R.string.ride_ended
            }

            // Minutes use integer division; for example, 450 elapsed seconds show 7.
            mBuilder!!.setContentText(costString)
                    .setContentInfo(
                            milesString + unit + getElapsedSeconds() / 60 + getString(
                                    R.string.minute
                            )
                    )
            mNotificationManager!!.notify(R.id.notification, mBuilder!!.build())
            // Tolls show as 0 when no toll fee has been set.
            RidingRepository.getInstance().onUpdateMeterViewEvent(
                UpdateMeterFragmentViewEvent(
                    mLastLocation,
                    driverText,
                    milesString,
                    costString,
                    Utils.formatSeconds(getElapsedSeconds()),
                    Utils.formatCurrency(distanceCost, context),
                    Utils.formatCurrency(timeCost, context),
                    Utils.formatCurrency(taxCost, context),
                    Utils.formatCurrency(if (tollFee != null) tollFee!!.price else 0f, context)
                )
            )
        }
    }

    /**
     * Tolls come first, then the fare's fees converted to floats, but only for pro users. Non-pro
     * trips carry tolls alone. For example, a 3.5 toll plus one fare fee gives two entries.
     */
    private fun getCurrentFees(): List<Fee> {
        val fareFees = if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
            mFare!!.fees?.map {
                Fee(
                    memo = it.name,
                    price = CurrencyAmountUntilUtil.convertToDouble(
                        it.currency,
                        it.unitAmount
                    ).toFloat(),
                    taxable = false,
                    id = it.id
                )
            }
        } else null
        // listOfNotNull drops a missing toll fee, and orEmpty covers the non-pro case.
        return listOfNotNull(tollFee) + fareFees.orEmpty()
    }

    /**
     * Collectors are cancelled first. A null fare means setup never finished, so it only logs and
     * returns.
     */
    public override fun onDestroy() {
        super.onDestroy()
        job.cancel()

        if (mFare == null) {
            FirebaseAnalytics.getInstance(this).logEvent(
                "mfare_was_null",
                Bundle().apply { putBoolean("was_service_started", mServiceWasStarted) })
            return
        }
        // Timer and location updates stop before either exit path below.
        myTimer!!.cancel()
        fusedLocationClient?.removeLocationUpdates(locationCallback!!)
        fusedLocationClient = null
        locationCallback = null

        // On destruction by the system, no trip is saved and no stored state is cleared here.
        if (!mServiceShouldBeStopped) { // see onStopServiceEvent for what happens on normal stop
            FirebaseAnalytics.getInstance(this).logEvent("gps_service_destroyed_by_system", null)
            return
        }

        // Repeats the alarm cancel done in onStopServiceEvent; it has no effect if that already
        // ran.
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmPendingIntent?.let {
            alarmManager.cancel(it)
            alarmPendingIntent = null
        }
        // The end time is captured before the asynchronous save, so the stored duration does not
        // depend on IO timing.
        val endTime = System.currentTimeMillis() / 1000

        // With the stop flag set, this last update shows ride ended.
        updateUI()
        val intent = Intent(this, MainActivity::class.java)
        val resultPI =
            PendingIntent.getActivity(this, 50, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The final notification always reports distance in miles.
        val milesString =
            Utils.format2Decimals(CostUtils.metersToMilesOrKiloMeters(mTotalMeters, false))

        // Unlike the meter notification, this one is neither ongoing nor carries a cancel action,
        // so it can be dismissed.
        mBuilder = NotificationCompat.Builder(this, "gps_service_channel_id")
            .setSmallIcon(R.drawable.ic_steering_wheel_white)
            .setContentTitle(getString(R.string.notification_title))
            .setContentInfo(
                milesString + " mi/" + Utils.formatSeconds(
                    getElapsedSeconds()
                )
            )
            .setContentIntent(resultPI)
            .setContentText(Utils.format2Decimals(mTotalCost))

        mNotificationManager!!.notify(R.id.notification, mBuilder!!.build())

        // Marks any dispatch complete and dirty, inserts the trip into SQLite, reports its
        // client_id to the repository, and flags history as updated.
        CoroutineScope(Dispatchers.IO).launch(ApiService.coroutineExceptionHandler) {
            dispatch?.let{
                DispatchRepository.getInstance(application).updateItem(
                    it.copy(dispatch_status = DispatchStatus.COMPLETE, is_dirty = true)
                )
            }
            // do not run io on main thread
            val trip = Trip(mTotalMeters,
                            endTime,
                            mStartTime,
                            mFare!!,
                            getCurrentFees(),
                            encoded_polyline_locations = PolyUtil.encode(mLocations.toList()),
                            server_id = null,
                        is_from_trip_estimate = false,
                        was_guidance_used = wasGuidanceUsed,
                        client_id = UUID.randomUUID().toString())
            SqliteUtils.getInstance().insertTrip(trip)
            RidingRepository.getInstance().onTripCompleted(trip.client_id)
            SharedPreferencesUtils.updateHistory(this@GpsService, true)
        }

        // Reset so a later instance reports its own start status.
        mServiceWasStarted = false
    }

    /**
     * Wraps the start intent with request code 0. It sets an exact, device-waking alarm 20 s ahead
     * on the elapsed-realtime clock. Below API 31 it is always set; on 31 and later only when
     * exact alarms are allowed, and otherwise no alarm is scheduled.
     */
    private fun keepServiceOn(intent: Intent) {
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmPendingIntent =
            PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        if (
            android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 20000,
            checkNotNull(alarmPendingIntent)
        )
    }
    }

    /**
     * Empty companion object with no members.
     */
    companion object
}
