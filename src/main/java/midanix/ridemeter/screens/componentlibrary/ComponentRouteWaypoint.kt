/*
 * Describes one sample stop on a demo route: its title resource, optional name, address and place
 * id, its coordinates, and its role.
 */
package midanix.ridemeter.screens.componentlibrary

import androidx.annotation.StringRes

data class ComponentRouteWaypoint(
    @param:StringRes val titleRes: Int,
    val name: String?,
    val address: String?,
    val latitude: Double,
    val longitude: Double,
    val placeId: String?,
    val type: WaypointType,
) {
    enum class WaypointType {
        PICKUP,
        INTERMEDIATE,
        DROPOFF
    }
}
