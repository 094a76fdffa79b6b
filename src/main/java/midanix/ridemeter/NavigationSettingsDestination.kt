/*
 * Renders the navigation settings destination: every composition logs a screen view under a fixed
 * name and then shows the settings screen, which gets the preferences repository and no route
 * data.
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

private class NavigationSettingsDestination(
    private val context: Context,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry
    ) {
        LogScreenView(context, "NavigationSettingsScreen")
        NavigationSettingsScreen(DataStoreRepository.getInstance(context.applicationContext as Application))
    }
}
