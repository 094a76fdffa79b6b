/*
 * Bundles a ride's service, optional destination and encoded route with its total cost, total
 * metres and start time, so it can be serialized or parcelled.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import midanix.ridemeter.api.ApiService

@Serializable @Parcelize class GpsServiceParameters(
    val rideService: RideService,
    val destinationPlace : ApiService.Place? = null,
    val encodedPolyline: String? = null,
    val totalCost: Float,
    val totalMeters: Float,
    val startTime: Long
):Parcelable
