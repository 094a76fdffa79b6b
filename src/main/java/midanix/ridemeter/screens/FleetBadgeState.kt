/*
 * Pairs an optional fleet tracking status with whether scheduled rides are pending.
 */
package midanix.ridemeter.screens

import midanix.ridemeter.fleetengine.FleetTrackingStatus

data class FleetBadgeState(
    val trackingStatus: FleetTrackingStatus?,
    val hasPendingScheduledRides: Boolean
)
