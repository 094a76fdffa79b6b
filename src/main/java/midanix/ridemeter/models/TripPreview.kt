/*
 * Holds a previewed trip (its endpoints, optional waypoints, encoded route, distance and duration
 * estimates, and fare) as one immutable value that kotlinx.serialization can decode and Android
 * can pass between components as a Parcelable.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Property names serve directly as the serialized keys, and properties that default to null may be
 * missing from the input; every nested type needs its own serializer and parcel support.
 */
@Serializable
@Parcelize
data class TripPreview(
    val id: String,
    val origin: TripLocation,
    val destination: TripLocation,
    val waypoints: List<TripLocation>? = null,
    val encoded_polyline_locations: String,
    val estimated_distance: Double,
    val estimated_duration: Double,
    val fare_info: Fare,
    val receipt_info: ReceiptInfo? = null,
    val scheduled_time: String? = null,
    val created_at: String,
    val ride_option: FleetRideOption? = null
) : Parcelable
