/*
 * Shows trip options for a trip decoded from the typed back-stack route, logging the label
 * TripOptionsScreen and handing on the local navigation controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import midanix.ridemeter.screens.tripoptions.TripOptionsScreen

internal class HistoryTripOptionsDestination(
    private val context: Context,
    private val rootNavController: NavHostController,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(composable: AnimatedContentScope, backStack: NavBackStackEntry) {
        // Requires an entry registered for TripOptionsScreenRoute.
        val tripScreenRoute: TripOptionsScreenRoute = backStack.toRoute()
        LogScreenView(context, "TripOptionsScreen")
        // Matches the full-screen host except that canSignIn is false here.
        TripOptionsScreen(navController, tripScreenRoute.trip, onBack = { navController.popBackStack() })
    }
}
