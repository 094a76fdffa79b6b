/*
 * Hosts the trip estimate destination: it logs a screen view, decodes the typed route, and shows
 * the riding screen in estimate mode with the controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.screens.ridingv2.RidingScreenV2

class StartRideNavHostTripEstimate(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        LogScreenView(context, "TripEstimateFragment")
        // The arguments come from this back stack entry, so each entry on the stack shows its own
        // trip.
        val route = backStackEntry.toRoute<TripEstimateFragmentRoute>()
        RidingScreenV2(navController, RidingMode.ESTIMATE)
    }
}
