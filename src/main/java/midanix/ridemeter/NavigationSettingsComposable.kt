/*
 * Stores a Context and navigation controller at construction and exposes an operator invoke, so
 * the settings destination is called like a function that labels the view and renders.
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

// Navigation destination content for the navigation settings screen.
internal class NavigationSettingsComposable(
    private val context: Context,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The label is passed before the screen is emitted, and its text matches the screen
        // function's name.
        LogScreenView(context, "NavigationSettingsScreen")
        NavigationSettingsScreen(DataStoreRepository.getInstance(context.applicationContext as Application))
    }
}
