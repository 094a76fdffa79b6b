/*
 * Hosts the custom fare management destination: it logs a screen view and shows the start
 * ride screen, where custom fares are chosen and edited, with the controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import midanix.ridemeter.screens.startride.StartRideScreen

class StartRideNavHostManageCustomFares(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        LogScreenView(context, "ManageCustomFaresScreen")
        val route = backStackEntry.toRoute<ManageCustomFaresScreenRoute>()
        StartRideScreen(navController)
    }
}
