/*
 * Serializable holder for an encoded trip, optional route data and its waypoints, all kept as
 * private properties.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable

import midanix.ridemeter.api.ApiService

@Serializable
class TripEstimateFragmentRoute(
    private val encodedTrip: String,
    private val route: ApiService.RouteData?,
    private val waypoints: PlaceHistoryItemList
)
