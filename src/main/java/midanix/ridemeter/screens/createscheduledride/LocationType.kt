/*
 * Names the three roles a location can take along a ride.
 */
package midanix.ridemeter.screens.createscheduledride

enum class LocationType {
    PICKUP,
    STOP,
    DROPOFF
}
