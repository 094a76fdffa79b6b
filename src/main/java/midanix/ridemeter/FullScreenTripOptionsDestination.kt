/*
 * Shows the trip options screen for a trip carried in the typed back-stack route, logging the
 * label TripOptionsScreen first and passing the local navigation controller on.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import midanix.ridemeter.screens.tripoptions.TripOptionsScreen

internal class FullScreenTripOptionsDestination(
    private val context: Context,
    private val rootNavController: NavHostController,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(composable: AnimatedContentScope, backStack: NavBackStackEntry) {
        val tripScreenRoute: TripOptionsScreenRoute = backStack.toRoute()
        LogScreenView(context, "TripOptionsScreen")
        // This host passes canSignIn as true; the history-side host passes false.
        TripOptionsScreen(navController, tripScreenRoute.trip, onBack = { navController.popBackStack() })
    }
}
