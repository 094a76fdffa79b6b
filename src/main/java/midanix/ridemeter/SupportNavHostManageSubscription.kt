/*
 * Hosts subscription management inside the support graph: it logs the same screen name as the
 * start ride graph's host and shows the paywall screen with this graph's controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.PaywallScreen

class SupportNavHostManageSubscription(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        LogScreenView(context, "ManageSubscriptionScreen")
        PaywallScreen(navController)
    }
}
