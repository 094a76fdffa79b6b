/*
 * Serializable data object with no arguments, naming the full-screen route.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable
data object FullScreenRoute
