/*
 * Navigation destination for a trip estimate: invoking it logs a screen view, decodes
 * TripEstimateFragmentRoute from the back stack entry, and shows the riding screen in estimate
 * mode.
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

internal class TripEstimateContent(
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LogScreenView(context, "TripEstimateFragment")
        val route = backStackEntry.toRoute<TripEstimateFragmentRoute>()
        RidingScreenV2(navController, RidingMode.ESTIMATE)
    }
}
