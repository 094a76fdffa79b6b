package midanix.ridemeter

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.RidingMode

/**
 * Fees of a trip (tripId) or of the ride in progress (ridingMode); with neither, the quick fees of
 * the custom fare being edited.
 */
@Serializable
class AddFeesScreenRoute(
    val tripId: String? = null,
    val ridingMode: RidingMode? = null,
)
