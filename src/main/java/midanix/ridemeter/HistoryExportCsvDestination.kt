/*
 * Hosts the CSV export screen from the history side: it passes the label ExportCsvScreen to
 * LogScreenView and then renders ExportCSVScreen with the controller given at construction.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.exportcsv.ExportCSVScreen

internal class HistoryExportCsvDestination(
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(composable: AnimatedContentScope, backStack: NavBackStackEntry) {
        LogScreenView(context, "ExportCsvScreen")
        ExportCSVScreen(navController)
    }
}
