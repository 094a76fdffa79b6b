/*
 * Serializable holder of an optional dispatch and location, a riding mode defaulting to METER, and
 * two flags defaulting to false, one of them private.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.Location
import midanix.ridemeter.models.RidingMode

@Serializable
class RidingFragmentRoute(
    val dispatch: Dispatch?,
    val location: Location?,
    private val isTripEstimate: Boolean = false,
    val ridingMode: RidingMode = RidingMode.METER,
    val useRidingScreenV2: Boolean = false,
)
