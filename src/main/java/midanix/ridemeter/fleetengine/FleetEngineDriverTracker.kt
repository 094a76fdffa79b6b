/*
 * Keeps one process-wide tracker that reports a vehicle's state and position through
 * FleetEngineApiService. A caller first binds a vehicle ID with initializeBackgroundTracking,
 * which also creates the fused location client. setBackgroundVehicleOnline then sends an ONLINE
 * state update, and location updates start only if that call succeeds and is still the latest
 * state request. Each location result launches a coroutine that sends the position, at most once
 * per three seconds. setBackgroundVehicleOffline and stopBackgroundTracking reverse this by
 * removing the location callback and sending OFFLINE.
 */
package midanix.ridemeter.fleetengine

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import midanix.ridemeter.api.ApiService

/**
 * Fleet Engine driver tracker that reports the driver's location
 * in the background while the vehicle is online.
 */
class FleetEngineDriverTracker private constructor(
    private val application: Application,
    private val tokenProvider: FleetEngineTokenProvider = FleetEngineTokenProvider()
) {
    /**
     * Coroutines launched here run on the main dispatcher; SupervisorJob keeps one failing child
     * from cancelling the others.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private val fleetEngineApiService = FleetEngineApiService.getInstance()
    
    // Background tracking state
    private var isBackgroundTrackingActive = false
    private var backgroundVehicleId: String? = null
    private var isVehicleOnline = false
    private var lastLocationUpdateTime = 0L
    /**
     * Orders the state changes. Each online request captures its value, and any later online or
     * offline call increments it. Example: online captures 1, then offline raises it to 2; when
     * the ONLINE response arrives, 1 != 2, so no location updates start.
     */
    private var vehicleStateRequestSeq = 0
    private val minLocationUpdateIntervalMs = 3000L // 3 seconds minimum
    
    // Singleton instance
    companion object {
        @Volatile
        private var instance: FleetEngineDriverTracker? = null
        
        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the synchronized re-check ensures only one is built. Only the first caller's context is
         * used, and the application context is stored instead of it.
         */
        fun getInstance(context: Context): FleetEngineDriverTracker {
            return instance ?: synchronized(this) {
                instance ?: FleetEngineDriverTracker(context.applicationContext as Application).also {
                    instance = it
                }
            }
        }
    }
    
    /**
     * Initialize background Fleet Engine tracking for continuous location updates.
     */
    fun initializeBackgroundTracking(vehicleId: String) {
        // Repeated calls while tracking is active are ignored, so a different vehicle ID takes
        // effect only after stopBackgroundTracking.
        if (isBackgroundTrackingActive) return
        
        backgroundVehicleId = vehicleId
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(application)
        isBackgroundTrackingActive = true
    }
    
    /**
     * Stop background Fleet Engine tracking.
     */
    fun stopBackgroundTracking() {
        if (!isBackgroundTrackingActive) return
        
        // Set vehicle offline and stop location updates
        setBackgroundVehicleOffline()
        fusedLocationClient?.removeLocationUpdates(backgroundLocationCallback)
        
        // Flags are cleared only after setBackgroundVehicleOffline has run, because it returns
        // early once tracking is inactive.
        isBackgroundTrackingActive = false
        isVehicleOnline = false
        backgroundVehicleId = null
    }
    
    /**
     * Set vehicle online and start location updates.
     */
    @SuppressLint("MissingPermission")
    fun setBackgroundVehicleOnline() {
        if (!isBackgroundTrackingActive) return
        
        // Taken before launching, so the check after the network call can tell whether a newer
        // online or offline call has come in.
        val onlineRequestSeq = ++vehicleStateRequestSeq
        backgroundScope.launch(ApiService.coroutineExceptionHandler) {
            // Read inside the coroutine, so if tracking was stopped before the coroutine ran, the
            // ID is null and nothing is sent.
            val vehicleId = backgroundVehicleId ?: return@launch
            
            try {
                // 1. FIRST: Update vehicle state to ONLINE
                val vehicleStateRequest = UpdateVehicleStateRequest(vehicleState = "ONLINE")
                val stateResponse = fleetEngineApiService.updateVehicleState(
                    providerId = "YOUR_PROJECT_ID",
                    vehicleId = vehicleId,
                    request = vehicleStateRequest
                )
                
                // Requires three things: the server accepted the update, no newer state call
                // replaced this one, and tracking was not stopped meanwhile.
                if (stateResponse.isSuccessful && onlineRequestSeq == vehicleStateRequestSeq && isBackgroundTrackingActive) {
                    isVehicleOnline = true
                    
                    // 2. THEN: Start continuous location updates
                    startBackgroundLocationUpdates()
                }
            } catch (e: Exception) {
                Log.w("FleetEngineDriverTracker", "Failed to set vehicle online", e)
            }
        }
    }
    
    /**
     * Set vehicle offline and stop location updates.
     */
    fun setBackgroundVehicleOffline() {
        if (!isBackgroundTrackingActive) return
        
        isVehicleOnline = false
        // Incrementing the sequence makes any pending ONLINE response fail its check, so it cannot
        // restart location updates.
        vehicleStateRequestSeq++
        lastLocationUpdateTime = 0L
        // Updates stop at once, before the OFFLINE request is sent; resetting the timestamp lets
        // the first location after going online again through the throttle.
        fusedLocationClient?.removeLocationUpdates(backgroundLocationCallback)
        
        // Captured now, since stopBackgroundTracking clears it before the coroutine runs
        val offlineVehicleId = backgroundVehicleId
        backgroundScope.launch(ApiService.coroutineExceptionHandler) {
            val vehicleId = offlineVehicleId ?: return@launch
            
            try {
                val vehicleStateRequest = UpdateVehicleStateRequest(vehicleState = "OFFLINE")
                fleetEngineApiService.updateVehicleState(
                    providerId = "YOUR_PROJECT_ID",
                    vehicleId = vehicleId,
                    request = vehicleStateRequest
                )
            } catch (e: Exception) {
                Log.w("FleetEngineDriverTracker", "Failed to set vehicle offline", e)
            }
        }
    }
    
    @SuppressLint("MissingPermission")
    private fun startBackgroundLocationUpdates() {
        // Both permissions are needed; without them the vehicle stays marked online but no
        // positions are sent.
        if (!hasLocationPermissions()) return
        
        // Requests a fix about every 10 s and accepts fixes as often as every 5 s, so the 3 s
        // throttle drops only results delivered faster than that.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000L)
            .setMinUpdateIntervalMillis(5000L)
            .build()
        
        fusedLocationClient?.requestLocationUpdates(
            locationRequest,
            backgroundLocationCallback,
            Looper.getMainLooper()
        )
    }
    
    private val backgroundLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // Skips results that were already queued before removeLocationUpdates took effect.
            if (!isVehicleOnline) {
                return
            }
            
            locationResult.lastLocation?.let { location ->
                backgroundScope.launch(ApiService.coroutineExceptionHandler) {
                    updateVehicleLocationViaApi(location)
                }
            }
        }
    }
    
    private suspend fun updateVehicleLocationViaApi(location: Location) {
        val vehicleId = backgroundVehicleId ?: return
        
        // Rate limiting
        val currentTime = System.currentTimeMillis()
        // Example: after a send at 10000 ms, a result at 12000 ms is dropped (2000 < 3000), while
        // one at 13500 ms is sent. The timestamp is set before the request, so a failed send still
        // blocks the next 3 s.
        if (currentTime - lastLocationUpdateTime < minLocationUpdateIntervalMs) {
            return
        }
        lastLocationUpdateTime = currentTime
        
        try {
            val vehicleLocation = location.toVehicleLocation()
            
            val locationRequest = UpdateVehicleLocationRequest(
                lastLocation = vehicleLocation
            )
            
            // The response is not examined and any exception is discarded, so a failed update is
            // not retried; the next location result sends a fresh position.
            fleetEngineApiService.updateVehicleLocation(
                providerId = "YOUR_PROJECT_ID",
                vehicleId = vehicleId,
                request = locationRequest
            )
            
        } catch (e: Exception) {
        }
    }
    
    /**
     * Check if we have required location permissions.
     */
    private fun hasLocationPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(
            application, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(
            application, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
}
