/*
 * Request body that serializes the vehicle location under the JSON key last_location.
 */
package midanix.ridemeter.fleetengine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateVehicleLocationRequest(
    @SerialName("last_location")
    val lastLocation: VehicleLocation
)
