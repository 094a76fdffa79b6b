/*
 * Sealed set of view effects for copying an address, following the current location, showing a
 * route overview, or passing ordered waypoints to Google Maps or Waze, so a when over them can be
 * exhaustive.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet

import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.screens.base.BaseViewEffect

sealed class RidingSheetViewEffect : BaseViewEffect() {
    data class CopyAddress(val address: String) : RidingSheetViewEffect()
    data object FollowMyLocation : RidingSheetViewEffect()
    data object ShowRouteOverview : RidingSheetViewEffect()
    data class OpenGoogleMapsNavigation(val waypoints: List<PlaceHistoryItem>) : RidingSheetViewEffect()
    data class OpenWazeNavigation(val waypoints: List<PlaceHistoryItem>) : RidingSheetViewEffect()
}
