/*
 * Lists the entries of the component library and pairs each with a title string resource and the
 * sample data its demo uses. The view model builds one list row per entry in declaration order, so
 * adding an entry here adds a row.
 */
package midanix.ridemeter.screens.componentlibrary

import androidx.annotation.StringRes
import midanix.ridemeter.R

enum class ComponentExample(
    @param:StringRes val titleRes: Int,
    val dummyData: ComponentDummyData
) {
    /**
     * The route sample has a pickup and a dropoff as its base waypoints, plus a separate
     * intermediate stop. All three have fixed coordinates and a null placeId.
     */
    WAYPOINT_ROUTE_CONNECTOR(
        R.string.waypoint_route_connector,
        ComponentDummyData.WaypointRouteData(
            baseWaypoints = listOf(
                ComponentRouteWaypoint(
                    titleRes = R.string.component_library_pickup_at,
                    name = "123 Main Street",
                    address = "New York, NY",
                    latitude = 40.7128,
                    longitude = -74.0060,
                    placeId = null,
                    type = ComponentRouteWaypoint.WaypointType.PICKUP
                ),
                ComponentRouteWaypoint(
                    titleRes = R.string.component_library_dropoff_at,
                    name = "456 Broadway Ave",
                    address = "Brooklyn, NY",
                    latitude = 40.6782,
                    longitude = -73.9442,
                    placeId = null,
                    type = ComponentRouteWaypoint.WaypointType.DROPOFF
                )
            ),
            intermediateWaypoint = ComponentRouteWaypoint(
                titleRes = R.string.component_library_stop_at,
                name = "789 Park Ave",
                address = "Manhattan, NY",
                latitude = 40.7712,
                longitude = -73.9742,
                placeId = null,
                type = ComponentRouteWaypoint.WaypointType.INTERMEDIATE
            )
        )
    ),
    /**
     * Uses a contact payload that holds only a display name.
     */
    RIDER_CONTACT_ROW(
        R.string.rider_contact_row,
        ComponentDummyData.RiderContactData(name = "Jane Doe")
    )
}
