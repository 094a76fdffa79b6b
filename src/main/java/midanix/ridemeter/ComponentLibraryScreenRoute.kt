/*
 * Serializable navigation route object for a destination that takes no arguments.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable object ComponentLibraryScreenRoute
