/*
 * Hosts the add-fees destination: it logs a screen view, decodes AddFeesToFareScreenRoute from the
 * back stack entry, and passes the route's trip id with the controller to the screen.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import midanix.ridemeter.screens.addfees.AddFeesScreen

class StartRideNavHostAddFeesToFare(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        LogScreenView(context, "AddFeesToFareScreen")
        val route = backStackEntry.toRoute<AddFeesToFareScreenRoute>()
        AddFeesScreen(route.tripId, null, { navController.popBackStack() }, navController)
    }
}
