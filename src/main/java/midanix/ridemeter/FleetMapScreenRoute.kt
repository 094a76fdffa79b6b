/*
 * Argument-free serializable route object, with one shared instance and no fields.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable
object FleetMapScreenRoute
