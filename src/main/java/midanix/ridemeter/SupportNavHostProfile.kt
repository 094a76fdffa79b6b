/*
 * Hosts the profile destination of the support graph: it logs a screen view, then shows
 * ProfileScreen with the shared navigation controller, reading no arguments from the entry.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.profile.ProfileScreen

class SupportNavHostProfile(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        LogScreenView(context, "ProfileScreen")
        ProfileScreen(navController)
    }
}
