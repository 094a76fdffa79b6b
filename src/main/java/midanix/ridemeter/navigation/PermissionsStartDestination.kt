/*
 * Argument-free serializable object that is used as a type-safe navigation route.
 */
package midanix.ridemeter.navigation

import kotlinx.serialization.Serializable

@Serializable
data object PermissionsStartDestination
