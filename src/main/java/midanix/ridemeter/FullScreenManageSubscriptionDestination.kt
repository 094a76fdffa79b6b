/*
 * Hosts subscription management in the full-screen graph, passing the label
 * ManageSubscriptionScreen to LogScreenView before rendering it with the injected controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.PaywallScreen

internal class FullScreenManageSubscriptionDestination(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(composable: AnimatedContentScope, backStack: NavBackStackEntry) {
        LogScreenView(context, "ManageSubscriptionScreen")
        // The history side hosts the same screen with its own controller.
        PaywallScreen(navController)
    }
}
