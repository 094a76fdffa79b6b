/*
 * Serializable route class whose only argument is the trip id string.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable
class PostTripFlowScreenRoute(val tripId: String)
