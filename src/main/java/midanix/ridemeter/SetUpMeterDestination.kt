/*
 * Renders the meter set-up destination: on each composition it logs a screen view under a fixed
 * name, then shows the set-up screen, which navigates through the given controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.permissions.PermissionRequestDialog

private class SetUpMeterDestination(
    private val context: Context,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry
    ) {
        LogScreenView(context, "SetUpMeterScreen")
        PermissionRequestDialog(navController)
    }
}
