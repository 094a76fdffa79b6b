/*
 * Watches the user's fleet-sharing preference together with the app's foreground state, and starts
 * or stops FleetService and FleetEngineService to match. initialize builds one instance from the
 * application context and begins monitoring. The combined flow is reduced to a (sharing,
 * foreground) pair, and repeated pairs are dropped. Each new pair reaches
 * handleFleetSharingStateChange, which starts both services only when sharing is on and premium
 * fleet is enabled; otherwise it stops them. Two flags record what this manager has requested, and
 * fleetTrackingStatus exposes ONLINE, OFFLINE or ERROR to observers. All handling runs in one
 * collector on the main dispatcher, so changes are processed one after another.
 */
package midanix.ridemeter.fleetengine

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

import midanix.ridemeter.FleetService
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.lifecycle.ForegroundBackgroundListener
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SubscriptionRepository

class FleetEngineServiceManager private constructor(
    private val context: Context,
) {
    private val dataStoreRepository = DataStoreRepository.getInstance()
    private val profileRepository = ProfileRepository.getInstance()

    private val analyticsRepository = AnalyticsRepository.getInstance()
    private val subscriptionRepository = SubscriptionRepository.getInstance()
    /**
     * SupervisorJob keeps the scope alive if a child fails, and the Main dispatcher keeps flag
     * updates on one thread.
     */
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Holds OFFLINE until the first combined emission is handled.
     */
    private val _fleetTrackingStatus = MutableStateFlow(FleetTrackingStatus.OFFLINE)
    val fleetTrackingStatus: StateFlow<FleetTrackingStatus> = _fleetTrackingStatus.asStateFlow()

    /**
     * These record only start and stop requests made by this manager, not whether the services are
     * actually still running.
     */
    private var isOriginalFleetServiceRunning = false // To keep track of the original FleetService state
    private var isFleetEngineServiceRunning = false // To keep track of the FleetEngineService state

    companion object {
        /**
         * Volatile, together with the double-checked lock in initialize, lets other threads see a
         * fully built instance.
         */
        @Volatile
        private var instance: FleetEngineServiceManager? = null

        /**
         * Repeat calls do nothing, so monitoring is started for the first instance only.
         */
        fun initialize(application: Application) {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = FleetEngineServiceManager(application.applicationContext).apply {
                            startMonitoring()
                        }
                    }
                }
            }
        }

        /**
         * Returns null until initialize has run.
         */
        fun getInstanceOrNull(): FleetEngineServiceManager? {
            return instance
        }
    }

    private fun startMonitoring() {
        // Exceptions that escape this coroutine go to the ApiService handler.
        managerScope.launch(ApiService.coroutineExceptionHandler) {
            combine(
                dataStoreRepository.userPreferencesFlow,
                ForegroundBackgroundListener.isAppInForeground,
            ) { preferences, isForeground ->
                Pair(preferences.isSharingWithFleet, isForeground) // Emit Pair(isSharing, isForeground)
            }
                .distinctUntilChanged()
                .collect { (isSharingWithFleet, isAppInForeground) ->
                    handleFleetSharingStateChange(isSharingWithFleet, isAppInForeground)
                }
        }
    }

    private suspend fun handleFleetSharingStateChange(
        isSharingWithFleet: Boolean,
        isAppInForeground: Boolean,
    ) {
        // Premium is read as its current value and is not part of the combined flow, so a premium
        // change alone does not rerun this check.
        if (isSharingWithFleet && subscriptionRepository.isPremiumFleetEnabled.value) {
            // If user wants to share and they are a premium member:
            // Start the OLD FleetService (foreground version).
            if (!isOriginalFleetServiceRunning) {
                startOriginalFleetService()
            }
            // AND start FleetEngineService for continuous background/token refresh tracking.
            if (!isFleetEngineServiceRunning) {
                startFleetEngineService()
            }
        } else {
            // Stop all services if user doesn't want to share,
            // OR if user is not a premium member.
            if (isFleetEngineServiceRunning) {
                stopFleetEngineService()
            }
            if (isOriginalFleetServiceRunning) {
                stopOriginalFleetService()
            }
            // Set after both stops, so it overrides the ERROR that stopFleetEngineService may have
            // set.
            _fleetTrackingStatus.value = FleetTrackingStatus.OFFLINE // Reflect no tracking is active
        }
    }

    private fun startOriginalFleetService() {
        try {
            val serviceIntent = Intent(context, FleetService::class.java)
            // If this throws, for example because a foreground start is not allowed, the flag
            // stays false and a later emission retries.
            context.startForegroundService(serviceIntent)
            isOriginalFleetServiceRunning = true
            // stopOriginalFleetService leaves the status unchanged, while startFleetEngineService
            // may overwrite this value right after.
            _fleetTrackingStatus.value = FleetTrackingStatus.ONLINE // General status
            analyticsRepository.track("original_fleet_service_started_auto_manager")
        } catch (e: Exception) {
            _fleetTrackingStatus.value = FleetTrackingStatus.ERROR
            analyticsRepository.track("original_fleet_service_start_failed_auto_manager")
        }
    }

    private fun stopOriginalFleetService() {
        // Called when user disables sharing or premium lapses
        try {
            val serviceIntent = Intent(context, FleetService::class.java)
            context.stopService(serviceIntent)
            isOriginalFleetServiceRunning = false
            // No change to _fleetTrackingStatus here
            analyticsRepository.track("original_fleet_service_stopped_auto_manager")
        } catch (e: Exception) {
            analyticsRepository.track("original_fleet_service_stop_failed_auto_manager")
        }
    }

    private suspend fun startFleetEngineService() {
        try {
            // Check for location permissions
            val fineLocationPermission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            val coarseLocationPermission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)

            // Matches the service's own check: one granted permission is enough.
            if (fineLocationPermission != PackageManager.PERMISSION_GRANTED && coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                _fleetTrackingStatus.value = FleetTrackingStatus.ERROR
                analyticsRepository.track("fleet_engine_service_start_failed_no_location_permission_manager")
                return
            }

            // The user id from the profile response is used as the vehicle id; a null body or null
            // user leads to ERROR.
            val vehicleId = profileRepository.getProfile().body()?.user?.id
            if (vehicleId != null) {
                // Only requests the start; the flag and ONLINE are set even if the service later
                // stops itself.
                FleetEngineService.startService(context, vehicleId)
                isFleetEngineServiceRunning = true
                _fleetTrackingStatus.value = FleetTrackingStatus.ONLINE
                analyticsRepository.track("fleet_engine_service_started_auto_manager")
            } else {
                _fleetTrackingStatus.value = FleetTrackingStatus.ERROR
                analyticsRepository.track("fleet_engine_service_start_failed_no_vehicle_id")
            }
        } catch (e: Exception) {
            _fleetTrackingStatus.value = FleetTrackingStatus.ERROR
            analyticsRepository.track("fleet_engine_service_start_failed_auto_manager")
        }
    }

    /**
     * Sets OFFLINE on success and ERROR if stopService throws.
     */
    private fun stopFleetEngineService() {
        try {
            FleetEngineService.stopService(context)
            isFleetEngineServiceRunning = false
            _fleetTrackingStatus.value = FleetTrackingStatus.OFFLINE
            analyticsRepository.track("fleet_engine_service_stopped_auto_manager")
        } catch (e: Exception) {
            _fleetTrackingStatus.value = FleetTrackingStatus.ERROR
            analyticsRepository.track("fleet_engine_service_stop_failed_auto_manager")
        }
    }
}
