package midanix.ridemeter.auth

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchLocation
import midanix.ridemeter.models.Profile

// Serializable models for dispatch requests and responses and for a driver's realtime status.
interface ApiService {

    /**
     * Private properties are still serialized, and these snake_case names become the JSON keys
     * unchanged.
     */
    @Serializable
    class DispatchRequestParams(
        private val dispatch_location: DispatchLocation,
        private val target_user_id: String
    )

    @Serializable
    class DispatchResponseBody(
        val dispatch: Dispatch,
        val dispatcher_user: Profile,
        val target_user: Profile
    )

    /**
     * Equality covers all six fields, so statuses differing only in timestamp are unequal.
     */
    @Serializable
    data class DriverRealtimeStatus(
        private val driver_realtime_status_id: String,
        val is_available: Boolean,
        val latitude: Double,
        val location_update_timestamp_ms: Long,
        val longitude: Double,
        private val profile_id: String,
    )

}
