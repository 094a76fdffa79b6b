/*
 * Renders the fee-management destination: each time it is composed, it records a screen view under
 * a fixed name and then shows the fee screen, which navigates with the same controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.addfees.AddFeesScreen

private class ManageFeesDestination(
    private val context: Context,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry
    ) {
        LogScreenView(context, "ManageFeesScreen")
        AddFeesScreen(null, null, { navController.popBackStack() }, navController)
    }
}
