/*
 * A route point with coordinates, optional place details, and a pickup, intermediate or dropoff
 * role.
 */
package midanix.ridemeter

data class RouteWaypoint(
  val title: String,
  val name: String?,
  val address: String?,
  val latitude: Double,
  val longitude: Double,
  val placeId: String?,
  val type: WaypointType
) {
  enum class WaypointType {
    PICKUP,
    INTERMEDIATE,
    DROPOFF
  }
}
