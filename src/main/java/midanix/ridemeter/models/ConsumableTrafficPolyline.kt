/*
 * Pairs traffic speed-reading intervals with an encoded path to a waypoint.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable
import midanix.ridemeter.api.ApiService

/**
 * Both fields have defaults, so decoding succeeds when either field is absent.
 */
@Serializable
data class ConsumableTrafficPolyline(
    val speedReadingInterval: List<ApiService.SpeedReadingInterval> = listOf(),
    val encodedPathToWaypoint: String = "",
)
