/*
 * Navigation destination for meter setup: invoking it logs a screen view under a fixed label and
 * then draws the permission request dialog.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.permissions.PermissionRequestDialog

internal class SetUpMeterContent(
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LogScreenView(context, "SetUpMeterScreen")
        // The dialog gets the controller given at construction, so its navigation acts on
        // that graph.
        PermissionRequestDialog(navController)
    }
}
