/*
 * Serializable data object with one instance and generated equals, hashCode and toString.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

@Serializable
data object SetUpMeterScreenRoute
