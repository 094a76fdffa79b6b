/*
 * Shows the pick-up screen for an incoming dispatch. It logs a screen view, decodes the route from
 * the entry's bundle and the destination's nav types, and passes the dispatch id with the
 * controller to the screen.
 */
package midanix.ridemeter

import android.content.Context
import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.serialization.decodeArguments
import midanix.ridemeter.screens.dispatchpickingup.PickingUpScreen

private class PickingUpDestination(
    private val context: Context,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry
    ) {
        LogScreenView(context, "PickingUpScreen")
        // Rebuild the typed route from the entry's arguments and their nav types
        val args = entry.arguments ?: Bundle()
        // Each declared argument name maps to its nav type, which is what decodeArguments uses to
        // read typed values.
        val typeMap = entry.destination.arguments.mapValues { it.value.type }
        val route = PickingUpScreenRoute.serializer().decodeArguments(args, typeMap)
        // Only the route's dispatch id is passed on.
        PickingUpScreen(navController,
            route.dispatchId)
    }
}
