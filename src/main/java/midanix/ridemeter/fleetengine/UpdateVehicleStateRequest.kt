/*
 * Holds one vehicle state string, serialized under the JSON key vehicle_state.
 */
package midanix.ridemeter.fleetengine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateVehicleStateRequest(
    @SerialName("vehicle_state")
    val vehicleState: String,
)
