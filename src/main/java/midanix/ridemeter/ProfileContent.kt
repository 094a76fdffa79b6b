/*
 * Navigation destination for the profile: invoking it logs a screen view under a fixed label and
 * then draws ProfileScreen, which takes only the controller given at construction.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.profile.ProfileScreen

internal class ProfileContent(
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LogScreenView(context, "ProfileScreen")
        ProfileScreen(navController)
    }
}
