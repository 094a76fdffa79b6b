/*
 * Hosts subscription management in the start ride graph: it logs a screen view and hands the
 * shared controller to the paywall screen, reading no route arguments from the entry.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.PaywallScreen

class StartRideNavHostManageSubscription(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        LogScreenView(context, "ManageSubscriptionScreen")
        PaywallScreen(navController)
    }
}
