/*
 * Hosts the custom fare management destination: it logs a screen view and shows the regular or
 * fleet custom fares the route names, with the controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import midanix.ridemeter.custom_fare.ManageCustomFareScreen

class StartRideNavHostManageCustomFares(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        LogScreenView(context, "ManageCustomFaresScreen")
        val route = backStackEntry.toRoute<ManageCustomFaresScreenRoute>()
        ManageCustomFareScreen(route.areFleetFares, navController)
    }
}
