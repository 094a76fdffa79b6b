/*
 * Serializable route whose only argument is a required dispatch identifier string.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable
class PickingUpScreenRoute(val dispatchId: String)
