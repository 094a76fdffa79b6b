/*
 * Models a scheduled ride with fleet, rider and driver ids, plus optional embedded trip preview,
 * rider and driver records. Both status fields use custom serializers, and the nullable-receiver
 * extensions answer status questions even when the ride itself is absent.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Only id, fleet_id, rider_id and status are required; every other field defaults to null.
 */
@Serializable
@Parcelize
data class ScheduledRide(
    val id: String,
    val fleet_id: String,
    val rider_id: String,
    val preferred_driver_id: String? = null,
    val assigned_driver_id: String? = null,
    val trip_preview_id: String? = null,
    val fleet_engine_trip_id: String? = null,
    val notes: String? = null,
    @Serializable(with = RideStatusSerializer::class)
    val status: RideStatus,
    @Serializable(with = PrePaymentStatusSerializer::class)
    val pre_payment_status: PrePaymentStatus? = null,
    val trip_preview: TripPreview? = null,
    val rider: RiderTableRow? = null,
    val preferred_driver: Profile? = null,
    val assigned_driver: Profile? = null
): Parcelable

/**
 * A null ride gives false, since null never equals IN_PROGRESS.
 */
val ScheduledRide?.isRideInProgress: Boolean
    get() = this?.status == RideStatus.IN_PROGRESS

val ScheduledRide?.isRideCompletedOrCancelled: Boolean
    get() = this?.status == RideStatus.COMPLETED || this?.status == RideStatus.CANCELED

// A missing ride is never reported as unassigned.
val ScheduledRide?.isUnassigned: Boolean
    get() = this != null && assigned_driver_id.isNullOrBlank()
