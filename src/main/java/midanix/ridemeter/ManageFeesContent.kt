/*
 * Navigation destination for fee management: invoking it logs a screen view under a fixed label
 * and then draws the add-fees screen (AddFeesScreen), which navigates with the controller given at construction.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.addfees.AddFeesScreen

internal class ManageFeesContent(
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LogScreenView(context, "ManageFeesScreen")
        AddFeesScreen(null, null, { navController.popBackStack() }, navController)
    }
}
