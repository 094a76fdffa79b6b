/*
 * Holds one waypoint of a trip as a serializable value: its location, the path leading to it as
 * points or as an encoded string, traffic along that path, distance and timing.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable
import midanix.ridemeter.api.ApiService

/**
 * Every property defaults to null, so decoding succeeds when any key is absent; eta and duration
 * stay as raw strings and are not parsed here.
 */
@Serializable
data class TripWaypoint(
    val location: TerminalLocation? = null,
    val tripId: String? = null,
    val waypointType: String? = null,
    val pathToWaypoint: List<ApiService.LatLng>? = null,
    val encodedPathToWaypoint: String? = null,
    val trafficToWaypoint: ConsumableTrafficPolyline? = null,
    val distanceMeters: Int? = null,
    val eta: String? = null,
    val duration: String? = null,
)
