/*
 * Navigation destination for navigation settings: invoking it logs a screen view under a fixed
 * label and then draws NavigationSettingsScreen with the preferences repository.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import android.app.Application
import midanix.ridemeter.navigation.NavigationSettingsScreen
import midanix.ridemeter.preferences.DataStoreRepository

internal class NavigationSettingsContent(
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LogScreenView(context, "NavigationSettingsScreen")
        // No route arguments are read, so the same screen is drawn for every back stack entry.
        NavigationSettingsScreen(DataStoreRepository.getInstance(context.applicationContext as Application))
    }
}
