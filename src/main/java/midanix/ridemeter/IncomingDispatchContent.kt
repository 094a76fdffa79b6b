/*
 * Navigation destination for an incoming dispatch: invoking it logs a screen view, decodes
 * IncomingDispatchScreenRoute, and passes its incomingDispatchId to IncomingDispatchScreen with
 * the local controller; closing the screen pops the root controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import midanix.ridemeter.screens.dispatchincoming.IncomingDispatchScreen

/**
 * It holds two controllers, unlike the other destinations: rootNavController and navController are
 * kept distinct so the screen can navigate on either graph.
 */
internal class IncomingDispatchContent(
    private val context: Context,
    private val rootNavController: NavHostController,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LogScreenView(context, "IncomingDispatchScreen")
        val route = backStackEntry.toRoute<IncomingDispatchScreenRoute>()
        IncomingDispatchScreen(navController, route.incomingDispatchId, onClose = { rootNavController.popBackStack() })
    }
}
