/*
 * Serializable route carrying a fare and an optional trip id.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.Fare

@Serializable
class AddFeesToFareScreenRoute(val tripId: String?, val fare: Fare)
