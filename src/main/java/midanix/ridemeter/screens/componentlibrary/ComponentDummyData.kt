/*
 * Sample payloads for component library examples, with one subtype for each kind of demo
 * component.
 */
package midanix.ridemeter.screens.componentlibrary

sealed class ComponentDummyData {
    data class RiderContactData(val name: String) : ComponentDummyData()
    data class WaypointRouteData(
        val baseWaypoints: List<ComponentRouteWaypoint>,
        val intermediateWaypoint: ComponentRouteWaypoint
    ) : ComponentDummyData()
}
