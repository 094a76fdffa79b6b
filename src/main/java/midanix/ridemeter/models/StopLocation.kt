/*
 * Serializable stop record whose point, timestamp and stop time each default to null when absent.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable
import midanix.ridemeter.api.ApiService

@Serializable
data class StopLocation(
    val point: ApiService.LatLng? = null,
    val timestamp: String? = null,
    val stopTime: String? = null
) {
}
