/*
 * Wraps one FleetEngineTrip under a trip key for serialization.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable

@Serializable
data class FleetEngineTripResponse(
    val trip: FleetEngineTrip,
)
