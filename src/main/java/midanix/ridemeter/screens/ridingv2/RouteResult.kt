/*
 * Pairs a route's sub-polylines with the trip preview response they came from, which may be
 * absent.
 */
package midanix.ridemeter.screens.ridingv2

import midanix.ridemeter.api.ApiService
import midanix.ridemeter.screens.ridingv2.overheadmap.SubPolyline
import retrofit2.Response

data class RouteResult(
    val polylines: List<SubPolyline>,
    private val response: Response<ApiService.TripPreviewResponse>?
)
