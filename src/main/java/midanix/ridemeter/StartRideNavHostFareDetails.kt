/*
 * Hosts the fare details destination: after logging a screen view, it decodes
 * FareDetailsFragmentRoute from the entry and shows that route's fare with the shared controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import midanix.ridemeter.screens.faredetailsdialog.FareDetailsDialog

class StartRideNavHostFareDetails(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        LogScreenView(context, "FareDetailsFragment")
        // The fare comes only from the route arguments, so any navigation to this destination must
        // supply it.
        val route = backStackEntry.toRoute<FareDetailsFragmentRoute>()
        FareDetailsDialog(navController, route.fare, onDismiss = { navController.popBackStack() })
    }
}
