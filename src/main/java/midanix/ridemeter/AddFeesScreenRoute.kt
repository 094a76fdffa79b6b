package midanix.ridemeter

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.RidingMode

/**
 * The fees screen: for a saved trip (tripId), for the ride in progress (ridingMode), or, with
 * neither, for the custom fare being edited. feeType is carried along for the caller that names it.
 */
@Serializable
class AddFeesScreenRoute(
    val tripId: String? = null,
    val ridingMode: RidingMode? = null,
    val feeType: String? = null,
)
