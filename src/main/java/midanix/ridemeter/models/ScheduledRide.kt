package midanix.ridemeter.models

/**
 * A null ride yields false here and below, since null never equals a status.
 */
val ScheduledRide?.isRideInProgress: Boolean
    get() = this?.status == RideStatus.IN_PROGRESS

val ScheduledRide?.isRideCompletedOrCancelled: Boolean
    get() = this?.status == RideStatus.COMPLETED || this?.status == RideStatus.CANCELED

// A missing ride is never reported as unassigned.
val ScheduledRide?.isUnassigned: Boolean
    get() = this != null && assigned_driver_id.isNullOrBlank()
