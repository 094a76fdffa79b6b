/*
 * A serializable singleton with no fields, so it carries no data when serialized.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable object StartRideScreenRoute
