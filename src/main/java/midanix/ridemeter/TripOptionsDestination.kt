/*
 * Shows trip options for the trip carried in the navigation entry, It decodes the route before
 * logging the screen view, then passes the local controller and the trip to the screen.
 */
package midanix.ridemeter

import android.content.Context
import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.serialization.decodeArguments
import midanix.ridemeter.screens.tripoptions.TripOptionsScreen

private class TripOptionsDestination(
    private val context: Context,
    private val rootNavController: NavHostController,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry
    ) {
        // Rebuild the typed route from the entry's arguments and their nav types
        val args = entry.arguments ?: Bundle()
        val typeMap = entry.destination.arguments.mapValues { it.value.type }
        // A missing bundle becomes an empty one, so the decoder always gets a non-null bundle.
        val route = TripOptionsScreenRoute.serializer().decodeArguments(args, typeMap)
        LogScreenView(context, "TripOptionsScreen")
        TripOptionsScreen(navController, route.trip, onBack = { navController.popBackStack() })
    }
}
