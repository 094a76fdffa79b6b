/*
 * Holds one trip record decoded from, or encoded to, a serialized form through
 * kotlinx.serialization, with nested stop, waypoint, traffic and location types and route points
 * from ApiService.LatLng. Times, versions and route segment are kept as raw strings, with no
 * parsing here.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable
import midanix.ridemeter.api.ApiService

/**
 * Only name, tripStatus and tripType lack defaults, so kotlinx.serialization requires them in the
 * input and fails decoding when one is missing. Every other property defaults to null, so an
 * absent key decodes as null and callers must null-check before use.
 */
@Serializable
data class FleetEngineTrip(
        val name: String,
        val vehicleId: String? = null,
        val tripStatus: String,
        val tripType: String,
        val pickupPoint: TerminalLocation? = null,
        val actualPickupPoint: StopLocation? = null,
        val actualPickupArrivalPoint: StopLocation? = null,
        val pickupTime: String? = null,
        val intermediateDestinations: List<TerminalLocation>? = null,
        val intermediateDestinationsVersion: String? = null,
        val intermediateDestinationIndex: Int? = null,
        val actualIntermediateDestinationArrivalPoints: List<StopLocation>? = null,
        val actualIntermediateDestinations: List<StopLocation>? = null,
        val dropoffPoint: TerminalLocation? = null,
        val actualDropoffPoint: StopLocation? = null,
        val dropoffTime: String? = null,
        val remainingWaypoints: List<TripWaypoint>? = null,
        val vehicleWaypoints: List<TripWaypoint>? = null,
        val route: List<ApiService.LatLng>? = null,
        val currentRouteSegment: String? = null,
        val currentRouteSegmentVersion: String? = null,
        val currentRouteSegmentTraffic: ConsumableTrafficPolyline? = null,
        val currentRouteSegmentTrafficVersion: String? = null,
        val currentRouteSegmentEndPoint: TripWaypoint? = null,
        val remainingDistanceMeters: Int? = null,
        val etaToFirstWaypoint: String? = null,
        val remainingTimeToFirstWaypoint: String? = null,
        val remainingWaypointsVersion: String? = null,
        val remainingWaypointsRouteVersion: String? = null,
        val numberOfPassengers: Int? = null,
        val lastLocation: VehicleLocation? = null,
        val lastLocationSnappable: Boolean? = null,
        val view: String? = null
)
