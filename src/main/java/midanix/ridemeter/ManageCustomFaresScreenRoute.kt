package midanix.ridemeter

import kotlinx.serialization.Serializable

/**
 * areFleetFares picks the fleet's fares instead of the driver's own.
 */
@Serializable
class ManageCustomFaresScreenRoute(val areFleetFares: Boolean)
