/*
 * Navigation destination for adding a fee line item: invoking it logs a screen view, decodes
 * AddFeeLineItemScreenRoute from the back stack entry, and shows the add-fees screen
 * (AddFeesScreen), which edits the fees itself.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import midanix.ridemeter.screens.addfees.AddFeesScreen

internal class AddFeeLineItemContent(
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LogScreenView(context, "AddFeeLineItemScreen")
        val route = backStackEntry.toRoute<AddFeeLineItemScreenRoute>()
        AddFeesScreen(null, null, { navController.popBackStack() }, navController)
    }
}
