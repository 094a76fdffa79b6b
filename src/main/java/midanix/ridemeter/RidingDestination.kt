/*
 * Shows the riding screen for a dispatch. It logs a screen view, decodes the route from the
 * entry's bundle using the destination's nav types, and hands the controller, the dispatch and the
 * location to the screen.
 */
package midanix.ridemeter

import android.content.Context
import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.serialization.decodeArguments
import midanix.ridemeter.screens.riding.RidingScreen

private class RidingDestination(
    private val context: Context,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry
    ) {
        LogScreenView(context, "RidingFragment")
        // Rebuild the typed route from the entry's arguments and their nav types
        val args = entry.arguments ?: Bundle()
        // Without these nav types, the decoder could not read back non-primitive route values such
        // as the dispatch.
        val typeMap = entry.destination.arguments.mapValues { it.value.type }
        val route = RidingFragmentRoute.serializer().decodeArguments(args, typeMap)
        // Both route fields are passed on, in the order dispatch, then location.
        RidingScreen(navController, viewModel(), route.dispatch, route.location)
    }
}
