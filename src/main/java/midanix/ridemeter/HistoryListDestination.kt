/*
 * Hosts the history list as a history-side destination, passing the label History to LogScreenView
 * on each composition before rendering HistoryListScreen with the injected controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.history.HistoryListScreen

internal class HistoryListDestination(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(composable: AnimatedContentScope, backStack: NavBackStackEntry) {
        LogScreenView(context, "History")
        HistoryListScreen(navController)
    }
}
