/*
 * Hosts the application language picker in the support graph: it logs a screen view, then refuses
 * to render below Android 13 before showing the picker with the controller.
 */
package midanix.ridemeter

import android.content.Context
import android.os.Build
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class SupportNavHostApplicationLanguagePicker(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        LogScreenView(context, "ApplicationLanguagePickerScreen")
        // On older API levels, check throws IllegalStateException with this message, and by then
        // the screen view has already been logged.
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            "ApplicationLanguagePickerScreen is only supported on Tiramisu and above"
        }
        ApplicationLanguagePickerScreen(navController)
    }
}
