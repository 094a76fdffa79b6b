package midanix.ridemeter.fleetengine

/**
 * Represents the current status of real-time tracking
 */
enum class FleetTrackingStatus {
    OFFLINE,
    ONLINE,
    /**
     * Failure has its own state, separate from OFFLINE.
     */
    ERROR
}
