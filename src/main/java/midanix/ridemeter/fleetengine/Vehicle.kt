package midanix.ridemeter.fleetengine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Google Fleet Engine Vehicle object
 * Represents a vehicle in the fleet.
 */
@Serializable
data class Vehicle(
    val name: String? = null,

    @SerialName("vehicle_state")
    val vehicleState: String? = null,

    @SerialName("supported_trip_types")
    val supportedTripTypes: List<String>? = null,

    @SerialName("maximum_capacity")
    val maximumCapacity: Int? = null,

    @SerialName("last_location")
    val lastLocation: VehicleLocation? = null,
)
