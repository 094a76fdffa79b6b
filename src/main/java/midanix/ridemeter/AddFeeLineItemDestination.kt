/*
 * Shows the screen for adding a fee line item. It logs a screen view, decodes the route from the
 * entry's bundle using the destination's declared nav types, and shows the add-fees screen
 * (AddFeesScreen) with the controller.
 */
package midanix.ridemeter

import android.content.Context
import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.serialization.decodeArguments
import midanix.ridemeter.screens.addfees.AddFeesScreen

private class AddFeeLineItemDestination(
    private val context: Context, private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry
    ) {
        LogScreenView(context, "AddFeeLineItemScreen")
        // Rebuild the typed route from the entry's arguments and their nav types
        val args = entry.arguments ?: Bundle()
        // The decoder needs each argument's nav type to read non-primitive values back out of the
        // bundle.
        val typeMap = entry.destination.arguments.mapValues { it.value.type }
        val route = AddFeeLineItemScreenRoute.serializer().decodeArguments(args, typeMap)
        AddFeesScreen(null, null, { navController.popBackStack() }, navController)
    }
}
