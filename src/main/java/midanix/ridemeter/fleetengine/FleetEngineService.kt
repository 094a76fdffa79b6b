/*
 * Runs a foreground service that keeps the shared FleetEngineDriverTracker reporting in the
 * background for one vehicle id. Callers use the companion's startService, which puts the id in
 * the "vehicle_id" extra and starts the service as foreground. onStartCommand reads that id and
 * tries to enter the foreground. Only once that succeeds does it start background tracking and
 * mark the vehicle online. If neither location permission is granted, it posts a notification that
 * opens MeterActivity and stops itself. onCreate must fetch the tracker and create both channels
 * before any notification is posted, and onDestroy stops tracking.
 */
package midanix.ridemeter.fleetengine

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import midanix.ridemeter.R
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.screens.MeterActivity

class FleetEngineService : Service() {

    /**
     * Taken from getInstance in onCreate, so it must not be used before onCreate runs.
     */
    private lateinit var fleetEngineDriverTracker: FleetEngineDriverTracker
    /**
     * Replaced on every start command, so a second start with another id switches the id used for
     * tracking.
     */
    private var vehicleId: String? = null
    /**
     * Serves as the result of maybeStartForegroundNotification, which sets it to true only after
     * startForeground returns.
     */
    private var foregroundStarted = false

    /**
     * Started-only service: returning null means no client can bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        fleetEngineDriverTracker = FleetEngineDriverTracker.getInstance(this)
        createNotificationChannel()
        createPermissionsNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The key must match the one written by startService; a null intent also gives a null id.
        vehicleId = intent?.getStringExtra("vehicle_id")
        if (vehicleId == null) {
            AnalyticsRepository.getInstance().track("fleet_engine_service_no_vehicle_id")
            stopSelf()
            return START_NOT_STICKY
        }

        // The field persists across commands, so it is reset here; otherwise a failed second
        // attempt would still see true from the first.
        foregroundStarted = false
        maybeStartForegroundNotification()
        // On failure the helper has already called stopSelf, so tracking is never started without
        // a foreground notification.
        if (!foregroundStarted) {
            return START_NOT_STICKY
        }

        // Initialize and start background tracking for the driver
        fleetEngineDriverTracker.initializeBackgroundTracking(vehicleId!!)
        // Called after initializeBackgroundTracking, which first receives the vehicle id.
        fleetEngineDriverTracker.setBackgroundVehicleOnline()

        // The system will not recreate the service after killing it; it runs again only on a new
        // start request.
        return START_NOT_STICKY
    }

    private fun maybeStartForegroundNotification() {

        // Check for location permissions.
        val fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)

        // Either permission is enough to proceed; only when both fine and coarse are denied does
        // this branch run.
        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED &&
            coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            AnalyticsRepository.getInstance().track("fleet_engine_service_no_location_permission")
            // Permissions are not granted, cannot start as a foreground service.
            // Show a notification asking the user to grant permissions instead.
            val permissionIntent = Intent(this, MeterActivity::class.java)
            // FLAG_UPDATE_CURRENT updates an existing pending intent with request code 51 instead
            // of creating a second one.
            val pendingPermissionIntent: PendingIntent = PendingIntent.getActivity(
                this, 51, // Unique request code
                permissionIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val permissionNotification = androidx.core.app.NotificationCompat.Builder(this, "permissionsChannelId")
                .setSmallIcon(R.drawable.ic_stat_notify_ubermeter)
                .setContentTitle(getString(R.string.permission_required_title))
                .setContentText(getString(R.string.please_check_permissions_for_location_service))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingPermissionIntent)
                .setAutoCancel(true)
            val notificationManager = NotificationManagerCompat.from(this)
            // Posts under id 2001, the same id startForeground uses below, so it replaces any
            // notification already shown under that id.
            notificationManager.notify(2001, permissionNotification.build())

            stopSelf() // Stop the service if permissions are not granted
            return
        }

        try {
            // startForeground can throw SecurityException when foreground-service requirements are
            // not met; that case is caught below.
            startForeground(2001, createNotification())
            foregroundStarted = true
        } catch (e: SecurityException) {
            AnalyticsRepository.getInstance().track("fleet_engine_service_security_exception")
            stopSelf() // Stop the service if foreground permission is missing
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs for every destroy, whether it comes from the companion's stopService or from
        // stopSelf in this class.
        fleetEngineDriverTracker.stopBackgroundTracking()
    }

    private fun createPermissionsNotificationChannel() {
        // The id must match the one passed to the permission notification builder.
        val channel = NotificationChannel("permissionsChannelId", "Permissions", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Notifications for permission requests"
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    private fun createNotificationChannel() {
        val name = "Sharing with fleet"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel("fleet_service_channel_id", name, importance).apply {
            description = "Notification shown when user is sharing information with fleet"
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        // Tapping the action sends a broadcast to CancelFleetEngineServiceReceiver with request
        // code 4.
        val cancelIntent = Intent(this, CancelFleetEngineServiceReceiver::class.java)
        val pendingIntent: PendingIntent =
            PendingIntent.getBroadcast(this, 4, cancelIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        return NotificationCompat.Builder(this, "fleet_service_channel_id")
            .setSmallIcon(R.drawable.ic_stat_notify_ubermeter)
            .setContentTitle(getString(R.string.sharing_location_with_fleet))
            .setContentText(getString(R.string.go_offline_to_stop_sharing))
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .addAction(R.drawable.stop_40px, getString(R.string.go_offline_notification), pendingIntent)
            .build()
    }

    companion object {
        fun startService(context: Context, vehicleId: String) {
            val intent = Intent(context, FleetEngineService::class.java)
            intent.putExtra("vehicle_id", vehicleId)
            // startForegroundService obliges the service to call startForeground soon after
            // starting, which onStartCommand does through maybeStartForegroundNotification.
            context.startForegroundService(intent)
            // Logged when the start is requested, not after the service confirms it is running.
            AnalyticsRepository.getInstance().track("fleet_engine_service_started")
        }

        fun stopService(context: Context) {
            val intent = Intent(context, FleetEngineService::class.java)
            // Stopping the service triggers onDestroy, which stops background tracking.
            context.stopService(intent)
            AnalyticsRepository.getInstance().track("fleet_engine_service_stopped")
        }
    }
}
