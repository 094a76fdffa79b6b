/*
 * A serializable route that carries a single incoming dispatch id string.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable class IncomingDispatchScreenRoute(val incomingDispatchId: String)
