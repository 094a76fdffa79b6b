/*
 * Hosts the support destination of the support graph: the invoke operator, scoped to
 * AnimatedContentScope, logs a screen view and shows the settings screen with the shared controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.settings.SettingsScreen

class SupportNavHostSupport(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        LogScreenView(context, "Support")
        SettingsScreen(navController)
    }
}
