/*
 * Holds one serializable vehicle position snapshot whose fields all default to null, so any
 * missing key still decodes.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable
import midanix.ridemeter.api.ApiService

@Serializable
data class VehicleLocation(
    val location: ApiService.LatLng? = null,
    val heading: Double? = null,
    val speedMetersPerSecond: Double? = null,
    val timestamp: String? = null,
)
