/*
 * Shows trip estimate search for one navigation entry. It logs a screen view, rebuilds the typed
 * route from the entry's bundle and the declared nav types, then shows the riding screen in
 * estimate mode with the controller.
 */
package midanix.ridemeter

import android.content.Context
import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.serialization.decodeArguments
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.screens.ridingv2.RidingScreenV2

private class TripEstimateSearchDestination(
    private val context: Context,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry
    ) {
        LogScreenView(context, "TripEstimateSearchScreen")
        // Rebuild the typed route from the entry's arguments and their nav types
        val args = entry.arguments ?: Bundle()
        // These nav types are taken from the destination's declared arguments, not from the
        // bundle.
        val typeMap = entry.destination.arguments.mapValues { it.value.type }
        val route = TripEstimateSearchScreenRoute.serializer().decodeArguments(args, typeMap)
        RidingScreenV2(navController, RidingMode.ESTIMATE)
    }
}
