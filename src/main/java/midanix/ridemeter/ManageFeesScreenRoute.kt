/*
 * Serializable navigation route object; as an object it carries no arguments.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable
object ManageFeesScreenRoute
