/*
 * Pairs a destination's coordinates with its place identifier; equality compares both.
 */
package midanix.ridemeter.riding

import midanix.ridemeter.api.ApiService

data class NavigationDestination(val latLng: ApiService.LatLng, val placeId: String)
