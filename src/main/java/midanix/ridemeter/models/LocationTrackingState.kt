/*
 * Serializable snapshot of a tracked route: its encoded polyline, distance so far, and last
 * position.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable

@Serializable
data class LocationTrackingState(
    val encodedPolyline: String = "",
    val totalMeters: Float = 0f,
    val lastLatitude: Double? = null,
    val lastLongitude: Double? = null
)
