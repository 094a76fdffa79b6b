/*
 * Shows the custom-fare editor for one navigation entry. On each composition it logs a screen
 * view, decodes the typed route from the entry's argument bundle, and passes the route's fare and
 * the controller to the editor.
 */
package midanix.ridemeter

import android.content.Context
import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.serialization.decodeArguments
import midanix.ridemeter.screens.editcustomfare.EditCustomFareScreen

private class EditCustomFareDestination(
    private val context: Context,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry
    ) {
        LogScreenView(context, "EditCustomFareFragmentWithFleetId")
        // Rebuild the typed route from the entry's arguments and their nav types
        val args = entry.arguments ?: Bundle()
        // Keys are the argument names declared on the destination, so decoding reads the same nav
        // types that were used to write the bundle.
        val typeMap = entry.destination.arguments.mapValues { it.value.type }
        val route = EditCustomFareFragmentRouteWithFleetId.serializer().decodeArguments(args, typeMap)
        // Only the fare field of the route reaches the screen.
        EditCustomFareScreen(route.fare,
            navController)
    }
}
