/*
 * Navigation destination for an active ride: invoking it logs a screen view, reads the typed route
 * from the back stack entry, and passes its dispatch and location to RidingScreen with the
 * controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import midanix.ridemeter.screens.riding.RidingScreen

internal class RidingContent(
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LogScreenView(context, "RidingFragment")
        // Decoded from this entry's arguments each time invoke runs, so the values are the ones
        // this entry was navigated with.
        val route = backStackEntry.toRoute<RidingFragmentRoute>()
        RidingScreen(navController, viewModel(), route.dispatch, route.location)
    }
}
