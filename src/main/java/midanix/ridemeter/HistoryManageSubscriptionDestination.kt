/*
 * Hosts subscription management from the history side, passing the label ManageSubscriptionScreen
 * to LogScreenView before rendering it with the injected controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.PaywallScreen

internal class HistoryManageSubscriptionDestination(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(composable: AnimatedContentScope, backStack: NavBackStackEntry) {
        LogScreenView(context, "ManageSubscriptionScreen")
        // Same screen and label as the full-screen host; only the controller differs.
        PaywallScreen(navController)
    }
}
