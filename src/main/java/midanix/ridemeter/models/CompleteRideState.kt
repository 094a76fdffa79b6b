package midanix.ridemeter.models

import kotlinx.serialization.Serializable

/**
 * Complete ride state information for persistence.
 */
@Serializable
data class CompleteRideState(
    val rideState: RideState? = null,
    val locationState: LocationTrackingState? = null,
    val isActive: Boolean = false,
    val lastUpdated: Long = System.currentTimeMillis()
) {
    /**
     * Check if this state represents a valid active ride.
     */
    fun isValidActiveRide(): Boolean {
        // isActive alone is not enough. Both sub-states must also be present.
        return isActive && rideState != null && locationState != null
    }

    /**
     * Check if this state is too old to restore (older than 24 hours).
     */
    fun isTooOldToRestore(): Boolean {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms.
        val twentyFourHoursInMillis = 24 * 60 * 60 * 1000L
        // The comparison is strict, so a state exactly 24 hours old still restores. A lastUpdated
        // in the future is never too old.
        return System.currentTimeMillis() - lastUpdated > twentyFourHoursInMillis
    }
}
