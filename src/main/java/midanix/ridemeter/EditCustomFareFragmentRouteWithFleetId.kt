/*
 * Serializable holder pairing a Fare with a nullable, private fleetId.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Fare

@Serializable
class EditCustomFareFragmentRouteWithFleetId(
    val fare: Fare,
    private val fleetId: String?
)
