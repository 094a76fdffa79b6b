/*
 * Models one dispatch record that can be encoded with kotlinx.serialization and passed between
 * Android components as a Parcelable. The status field uses a custom serializer. Route and
 * destination fields default to null, and two flags default to false.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Both annotations read the same constructor properties, so any field added here changes the
 * serialized form and the parcel together. Give new fields a default so that input missing that
 * key still decodes.
 */
@Serializable
@Parcelize
data class  Dispatch(
    val id: String,
    val dispatch_location: DispatchLocation,
    val dispatch_time_out_threshold_ms: Long,
    val dispatcher_user_id: String,
    val expiration_time_stamp_ms: Long,
    val target_accepted_dispatch: Boolean,
    val target_user_id: String,
    val distance_meters: Int? = null,
    val duration: String? = null,
    val encoded_polyline: String? = null,
    @Serializable(with = DispatchStatusSerializer::class)
    val dispatch_status: DispatchStatus,
    val dispatch_destination: DispatchLocation? = null,
    val destination_dispatch_duration: String? = null,
    val destination_distance_meters: Int? = null,
    val has_target_viewed: Boolean = false,
    val is_dirty: Boolean = false,
    val notes_for_driver: String? = null
): Parcelable
