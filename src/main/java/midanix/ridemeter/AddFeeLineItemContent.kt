/*
 * Navigation destination for adding a fee line item: invoking it logs a screen view, decodes
 * AddFeeLineItemScreenRoute from the back stack entry, and passes its feeLineItem to
 * AddFeeLineItemScreen.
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
        // The fee line item comes from this entry's navigation arguments, not from state held by
        // this class.
        val route = backStackEntry.toRoute<AddFeeLineItemScreenRoute>()
        AddFeesScreen(null, null, { navController.popBackStack() }, navController)
    }
}
