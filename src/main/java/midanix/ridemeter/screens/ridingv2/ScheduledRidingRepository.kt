/*
 * Holds the selected scheduled ride and its Fleet Engine trip as observable state in a
 * process-wide singleton, and sends the driver's progress events for a ride to the backend.
 * Callers set the ride with setScheduledRide, then call refreshFleetEngineTrip to load the trip
 * into its flow. Each progress call (enroute, arrived, picked up, intermediate stops) returns the
 * parsed response or null, and logs and reports failures instead of letting exceptions escape.
 * resetRepository runs the parent reset and then clears both flows, so observers see null
 * afterwards.
 */
package midanix.ridemeter.screens.ridingv2

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.models.FleetEngineTrip
import midanix.ridemeter.models.ScheduledRide

/**
 * Repository for managing scheduled ride data.
 * Provides methods to access selected scheduled ride details.
 */
class ScheduledRidingRepository private constructor() : RidingRepositoryV2() {
    
    // Selected scheduled ride for the current session
    private val _scheduledRide = MutableStateFlow<ScheduledRide?>(null)
    /**
     * Read-only view of the ride; a new collector gets the current value at once, and setting a
     * value equal to the current one does not re-emit.
     */
    val scheduledRide: StateFlow<ScheduledRide?> = _scheduledRide.asStateFlow()
    
    // Fleet Engine state for the current scheduled ride
    private val _fleetEngineTrip = MutableStateFlow<FleetEngineTrip?>(null)
    /**
     * Written only by refreshFleetEngineTrip and clearFleetEngineTrip; the progress calls below do
     * not touch it.
     */
    val fleetEngineTrip: StateFlow<FleetEngineTrip?> = _fleetEngineTrip.asStateFlow()
    
    /**
     * The parent state is reset first, then the ride and trip are cleared, so both flows are null
     * once this returns.
     */
    override fun resetRepository() {
        super.resetRepository()
        clearScheduledRide()
        clearFleetEngineTrip()
    }
    
    /**
     * Set the selected scheduled ride for the session.
     */
    fun setScheduledRide(ride: ScheduledRide?) {
        // Passing null has the same effect as clearScheduledRide.
        _scheduledRide.value = ride
    }
    
    /**
     * Clear the selected scheduled ride.
     */
    fun clearScheduledRide() {
        _scheduledRide.value = null
    }
    
    /**
     * Refresh Fleet Engine trip data for the scheduled ride.
     * Retrieves the Fleet Engine state to get trip status and other information.
     */
    suspend fun refreshFleetEngineTrip(rideId: String): Boolean {
        Log.d("ScheduledRidingRepo", "Refreshing fleet engine trip data for ride $rideId")
        // Returns true for any successful HTTP status, even when the body or its trip is missing;
        // the flow then holds null. On an error status or an exception the flow is cleared to null
        // and false is returned, so an earlier trip is never left in place after a failed refresh.
        return try {
            val response = ApiService.getInstance().getScheduledRideFleetEngineTrip(rideId)
            if (response.isSuccessful) {
                val data = response.body()
                // A null body gives a null trip here, not an error.
                _fleetEngineTrip.value = data?.trip
                return true
            } else {
                SentryLogcatAdapter.e("ScheduledRidingRepo", "Failed to get fleet engine trip: ${response.code()} - ${response.message()}")
                _fleetEngineTrip.value = null
                false
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ScheduledRidingRepo", "Error refreshing fleet engine trip", e)
            SentryCrashReporter.report(e)
            _fleetEngineTrip.value = null
            false
        }
    }
    
    /**
     * Clear the Fleet Engine trip data.
     */
    fun clearFleetEngineTrip() {
        _fleetEngineTrip.value = null
    }

    /**
     * A null result covers three cases that callers cannot tell apart: an error status, a thrown
     * exception, or a successful response with an empty body.
     */
    suspend fun enrouteToPickup(rideId: String): ApiService.ScheduledRideFleetEngineResponse? {
        return try {
            val response = ApiService.getInstance().enrouteToPickup(rideId)
            if (response.isSuccessful) {
                response.body()
            } else {
                SentryLogcatAdapter.e("ScheduledRidingRepo", "Failed to set enroute to pickup: ${response.code()}")
                null
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ScheduledRidingRepo", "Error setting enroute to pickup", e)
            SentryCrashReporter.report(e)
            null
        }
    }

    /**
     * Same pattern as enrouteToPickup: the response body on success, otherwise null after logging,
     * and reporting when an exception is thrown.
     */
    suspend fun arrivedAtPickup(rideId: String): ApiService.ScheduledRideFleetEngineResponse? {
        return try {
            val response = ApiService.getInstance().arrivedAtPickup(rideId)
            if (response.isSuccessful) {
                response.body()
            } else {
                SentryLogcatAdapter.e("ScheduledRidingRepo", "Failed to set arrived at pickup: ${response.code()}")
                null
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ScheduledRidingRepo", "Error setting arrived at pickup", e)
            SentryCrashReporter.report(e)
            null
        }
    }

    /**
     * The result is only returned; syncing fleetEngineTrip afterwards needs a separate
     * refreshFleetEngineTrip call.
     */
    suspend fun pickedUp(rideId: String): ApiService.ScheduledRideFleetEngineResponse? {
        return try {
            val response = ApiService.getInstance().pickedUp(rideId)
            if (response.isSuccessful) {
                response.body()
            } else {
                SentryLogcatAdapter.e("ScheduledRidingRepo", "Failed to set picked up: ${response.code()}")
                null
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ScheduledRidingRepo", "Error setting picked up", e)
            SentryCrashReporter.report(e)
            null
        }
    }

    suspend fun arrivedAtIntermediate(rideId: String): ApiService.ScheduledRideFleetEngineResponse? {
        return try {
            val response = ApiService.getInstance().arrivedAtIntermediate(rideId)
            if (response.isSuccessful) {
                response.body()
            } else {
                SentryLogcatAdapter.e("ScheduledRidingRepo", "Failed to set arrived at intermediate: ${response.code()}")
                null
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ScheduledRidingRepo", "Error setting arrived at intermediate", e)
            SentryCrashReporter.report(e)
            null
        }
    }

    /**
     * Like the other progress calls, an error status is only logged, while an exception is also
     * sent to SentryCrashReporter.
     */
    suspend fun departedIntermediate(rideId: String): ApiService.ScheduledRideFleetEngineResponse? {
        return try {
            val response = ApiService.getInstance().departedIntermediate(rideId)
            if (response.isSuccessful) {
                response.body()
            } else {
                SentryLogcatAdapter.e("ScheduledRidingRepo", "Failed to set departed intermediate: ${response.code()}")
                null
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ScheduledRidingRepo", "Error setting departed intermediate", e)
            SentryCrashReporter.report(e)
            null
        }
    }

    companion object {
        /**
         * Volatile makes the unlocked first read in getInstance see a fully constructed instance
         * written by another thread.
         */
        @Volatile
        private var instance: ScheduledRidingRepository? = null
        
        fun getInstance(): ScheduledRidingRepository {
            return instance ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating their own instance.
                instance ?: ScheduledRidingRepository().also { instance = it }
            }
        }
    }
}
