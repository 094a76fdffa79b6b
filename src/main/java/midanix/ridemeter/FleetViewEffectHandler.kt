/*
 * Turns fleet view effects into UI actions: a message becomes a long toast, and a QR-code trip
 * sets the full-screen start destination to a trip estimate route, then opens the full-screen
 * route.
 */
package midanix.ridemeter

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import midanix.ridemeter.fleet.FleetRepository.ViewEffects
import midanix.ridemeter.fullscreen.FullScreenViewModel
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.sql.JsonTypeConverters

internal class FleetViewEffectHandler(
    private val context: Context,
    private val fullScreenViewModel: FullScreenViewModel,
    private val rootNavController: NavHostController,
) {

    suspend fun handle(effect: ViewEffects) {
        when (effect) {
        is ViewEffects.ShowToast -> {
            val text = context.getString(effect.id, effect.formatArgs1, effect.formatArgs2)
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
        is ViewEffects.ShowTripEstimateScreen -> {
            // The trip travels as JSON; the destination becomes the route's only waypoint.
            fullScreenViewModel.setStartDestination(
                TripEstimateFragmentRoute(
                    JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(effect.trip),
                    null,
                    PlaceHistoryItemList(listOfNotNull(effect.destination.latLng?.let {
                        PlaceHistoryItem(id = effect.destination.place_id, name = effect.destination.description,
                            placeID = effect.destination.place_id, coordinate = it, formattedAddress = effect.destination.description)
                    })),
                ),
            )
            // A null current destination makes this false, so navigation needs a known destination
            // other than the full-screen route; the start destination is set either way.
            if (rootNavController.currentDestination?.hasRoute(FullScreenRoute::class) == false) {
                rootNavController.navigate(FullScreenRoute) {
                    // Drops entries above the graph's start destination.
                    popUpTo(rootNavController.graph.startDestinationId)
                    restoreState = true
                }
            }
        }
        }
    }
}
