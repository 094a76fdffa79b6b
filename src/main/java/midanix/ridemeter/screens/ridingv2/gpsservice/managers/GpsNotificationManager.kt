/*
 * Builds and posts the notifications of a GPS ride service and decides whether the service may
 * enter the foreground. maybeStartForegroundNotification is the entry point: it checks location
 * permission, then app visibility and battery-optimization exemption, and only then calls
 * startForeground. A single ride-in-progress builder is created lazily and reused, so
 * startForegroundService and updateRideInProgressNotification edit the same notification. Every
 * post uses the id R.id.notification, so each notification replaces whichever one is showing,
 * including the foreground one. createNotificationChannel must run before the channel
 * "gps_service_channel_id" is used.
 */
package midanix.ridemeter.screens.ridingv2.gpsservice.managers

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import midanix.ridemeter.R
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.common.distance.DistanceValue
import midanix.ridemeter.common.lifecycle.ForegroundBackgroundListener
import midanix.ridemeter.common.time.TimeValue
import midanix.ridemeter.common.util.Utils
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.screens.MeterActivity
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import midanix.ridemeter.screens.ridingv2.RideData
import midanix.ridemeter.screens.ridingv2.gpsservice.GpsServiceCancelReceiverV2

/**
 * Manages all notification-related functionality for the GPS service
 */
class GpsNotificationManager(
    private val service: Service,
    private val meterRidingRepository: MeterRidingRepository,
    private val analyticsRepository: AnalyticsRepository,
    private val startForegroundCallback: (Int, Notification) -> Unit = { id, notification -> service.startForeground(id, notification) },
) {
    companion object
    
    // Notification manager
    private val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(service)
    
    // Service notification state
    private var isForegroundServiceRunning = false
    
    // Ride in progress notification
    private var rideInProgressBuilder: NotificationCompat.Builder? = null
    
    /**
     * Creates the notification channel
     */
    fun createNotificationChannel() {
        val name = service.getString(R.string.gps_service_notification_channel_name)
        val description = service.getString(R.string.gps_service_notification_channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // The ride-in-progress and on-destroy builders post to this channel id, so the two strings
        // must stay equal.
        val channel = NotificationChannel("gps_service_channel_id", name, importance)
        channel.description = description
        notificationManager.createNotificationChannel(channel)
    }
    
    /**
     * Determines which type of foreground service to start based on app state and permissions
     */
    fun maybeStartForegroundNotification() {
        // Both fine and coarse location must be granted; otherwise a tappable permission notice is
        // posted and the service is not promoted to the foreground.
        if (!hasLocationPermission()) {
            analyticsRepository.track("gps_service_no_location_permission")
            postNotification(createLocationSettingsNotification())
            return
        }
        // Only on Android 9 does a repeat call return early once the service is foreground; on
        // other versions startForeground is called again with the cached builder.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && isForegroundServiceRunning) return

        if (ForegroundBackgroundListener.isAppInForeground.value) {
            analyticsRepository.track("app_is_in_foreground")
            startForegroundService()
        } else {
            analyticsRepository.track("app_is_in_background")
            handleBackgroundForegroundService()
        }
    }
    
    /**
     * Update the "ride in progress" notification
     */
    fun updateRideInProgressNotification(distance: String, totalMeters: Float, currencyCode: String, isMetric: Boolean) {
        // The arguments only matter if no builder exists yet; later calls reuse the cached builder
        // and overwrite its text and info below.
        val builder = getRideInProgressBuilder(totalMeters, currencyCode, isMetric)
        val rideData = meterRidingRepository.rideData.value
        val totalCost = rideData?.totalCostAmount ?: 0f
        // Without ride data both time and cost fall back to zero, for example "0:00 • " followed
        // by a zero amount in currencyCode.
        val timeText = rideData?.let { TimeValue(it.timeMs).format() } ?: "0:00"
        
        builder.setContentText("$timeText • ${CurrencyAmount.fromMajorUnits(totalCost.toDouble(), currencyCode).format()}")
            .setContentInfo(distance)
        
        // Posting under the foreground id replaces the ongoing notification in place, and
        // setOnlyAlertOnce keeps updates silent.
        postNotification(builder)
    }
    
    /**
     * Post notification when service is destroyed
     */
    fun postOnDestroyNotification(totalMeters: Float, mTotalCost: Float, isMetric: Boolean) {
        val builder = createOnDestroyNotification(totalMeters, mTotalCost, isMetric)
        postNotification(builder)
    }
    
    /**
     * Start foreground service with notification
     */
    private fun startForegroundService() {
        // If this is the first builder request, it is created with the defaults 0 meters, "USD"
        // and imperial units; later updates replace that text.
        startForegroundCallback(R.id.notification, getRideInProgressBuilder().build())
        // Set only after the callback returns, so a start that throws leaves the flag false.
        isForegroundServiceRunning = true
    }
    
    /**
     * Handle background foreground service start based on battery optimization settings
     */
    private fun handleBackgroundForegroundService() {
        // An exempt app gets one attempt, and the SecurityException handler below means a refused
        // start leaves the service in the background with no retry here.
        val pm = service.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(service.packageName)) {
            analyticsRepository.track("app_is_ignoring_optimizations")
            try {
                startForegroundService()
            } catch (securityException: SecurityException) {
                // A refused foreground start is ignored.
            }
        } else {
            analyticsRepository.track("app_is_not_ignoring_optimizations")
        }
    }
    
    /**
     * Get or create the ride in progress notification builder
     */
    private fun getRideInProgressBuilder(
        totalMeters: Float = 0f, 
        currencyCode: String = "USD", 
        isMetric: Boolean = false
    ): NotificationCompat.Builder {
        // Lazy creation means the pending intents and title are built once per manager instance.
        if (rideInProgressBuilder == null) {
            rideInProgressBuilder = createRideInProgressNotification(totalMeters, currencyCode, isMetric)
        }
        return rideInProgressBuilder!!
    }
    
    /**
     * Create the ride in progress notification builder
     */
    private fun createRideInProgressNotification(
        totalMeters: Float, 
        currencyCode: String, 
        isMetric: Boolean
    ): NotificationCompat.Builder {
        // Create an explicit intent for an Activity in your app
        val intent = Intent(service, MeterActivity::class.java)
        // Request code 50 with the same explicit intent is also used by the other two builders,
        // and FLAG_UPDATE_CURRENT makes them share one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            service, 50, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Create cancel action
        val cancelIntent = Intent(service, GpsServiceCancelReceiverV2::class.java)
        // Tapping the stop action sends this broadcast to GpsServiceCancelReceiverV2, which
        // handles cancelling the ride.
        val cancelPendingIntent = PendingIntent.getBroadcast(
            service, 4, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val currentCostText = CurrencyAmount.zero(currencyCode).format()

        // setOngoing keeps this notification from being swiped away while the ride runs.
        return NotificationCompat.Builder(service, "gps_service_channel_id")
            .setSmallIcon(R.drawable.ic_stat_notify_ubermeter)
            .setContentTitle(service.getString(R.string.notification_title))
            .setContentText("$currentCostText • 0:00")
            .setContentInfo(DistanceValue(totalMeters, isMetric).format().resolve(service))
            .setContentIntent(pendingIntent)
            .setOnlyAlertOnce(true)
            .addAction(R.drawable.stop_40px, service.getString(R.string.cancel_notification), cancelPendingIntent)
            .setOngoing(true)
    }
    
    /**
     * Create notification for location settings issue
     */
    private fun createLocationSettingsNotification(): NotificationCompat.Builder {
        // Create an explicit intent for an Activity in your app
        val intent = Intent(service, MeterActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            service, 50, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // setAutoCancel removes the permission notice once the user taps it to open MeterActivity.
        return NotificationCompat.Builder(service, "permission_channel_id")
            .setSmallIcon(R.drawable.ic_stat_notify_ubermeter)
            .setContentTitle(service.getString(R.string.permission_required_title))
            .setContentText(service.getString(R.string.please_check_permissions_for_location_service))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
    }
    
    /**
     * Create a notification for when the service is being destroyed
     */
    private fun createOnDestroyNotification(
        totalMeters: Float, 
        mTotalCost: Float, 
        isMetric: Boolean
    ): NotificationCompat.Builder {
        // Create an explicit intent for an Activity in your app
        val intent = Intent(service, MeterActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            service, 50, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Elapsed time is read from the repository, not passed in, so the summary shows whatever
        // ride data is current at destroy time.
        val rideData = meterRidingRepository.rideData.value
        // No setOngoing call is made, so this summary stays dismissible after the service stops.
        return NotificationCompat.Builder(service, "gps_service_channel_id")
            .setSmallIcon(R.drawable.ic_stat_notify_ubermeter)
            .setContentTitle(service.getString(R.string.notification_title))
            .setContentInfo(
                DistanceValue(totalMeters, isMetric).format().resolve(service) + "/" + (rideData?.let {
                    // Content info joins distance and time with a slash, for example a formatted
                    // distance followed by "/0:00" when no ride data exists.
                    TimeValue(it.timeMs).format()
                } ?: "0:00")
            )
            .setContentIntent(pendingIntent)
            .setContentText(Utils.format2Decimals(mTotalCost))
    }
    
    /**
     * Check if the app has location permissions
     */
    private fun hasLocationPermission(): Boolean {
        // Both permissions are required; granting only coarse location returns false.
        return (ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
    }
    
    /**
     * Post a notification if the app has notification permissions
     */
    private fun postNotification(notificationBuilder: NotificationCompat.Builder) {
        // When notification permission is missing, the post is skipped silently; the foreground
        // start in startForegroundService does not pass through this check.
        if (ContextCompat.checkSelfPermission(service, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(R.id.notification, notificationBuilder.build())
        }
    }
}
