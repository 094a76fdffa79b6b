/*
 * Hosts the meter setup screen as a full-screen destination: each composition passes the label
 * SetUpMeterScreen to LogScreenView and then renders the permission request dialog with the
 * controller given at construction.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.permissions.PermissionRequestDialog

internal class FullScreenSetupMeterDestination(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(composable: AnimatedContentScope, backStack: NavBackStackEntry) {
        LogScreenView(context, "SetUpMeterScreen")
        PermissionRequestDialog(navController)
    }
}
