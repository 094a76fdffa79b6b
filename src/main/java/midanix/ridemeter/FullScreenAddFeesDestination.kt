/*
 * Opens the add-fees screen in the full-screen graph: the label AddFeesToFareScreen is logged,
 * then the typed route read from the back stack entry supplies the trip id.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import midanix.ridemeter.screens.addfees.AddFeesScreen

internal class FullScreenAddFeesDestination(
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(composable: AnimatedContentScope, backStack: NavBackStackEntry) {
        LogScreenView(context, "AddFeesToFareScreen")
        // Decoded on each composition from the entry's arguments.
        val route: AddFeesToFareScreenRoute = backStack.toRoute()
        AddFeesScreen(route.tripId, null, { navController.popBackStack() }, navController)
    }
}
