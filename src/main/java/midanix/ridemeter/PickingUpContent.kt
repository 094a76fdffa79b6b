/*
 * Navigation destination for picking up a dispatch: invoking it logs a screen view, decodes
 * PickingUpScreenRoute from the back stack entry, and passes its dispatchId to PickingUpScreen.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import midanix.ridemeter.screens.dispatchpickingup.PickingUpScreen

internal class PickingUpContent(
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LogScreenView(context, "PickingUpScreen")
        // The dispatch id comes from the arguments this entry was navigated with, so each entry on
        // the back stack keeps its own id.
        val route = backStackEntry.toRoute<PickingUpScreenRoute>()
        PickingUpScreen(
            navController,
            route.dispatchId,
        )
    }
}
