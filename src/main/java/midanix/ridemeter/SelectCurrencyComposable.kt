/*
 * Wraps the currency picker as a callable destination body: invoke passes a label to
 * LogScreenView, then renders the currency selection dialog, which pops the stored controller when dismissed.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.settings.dialogs.CurrencySelectionDialog

// Navigation destination content for the currency selection screen.
internal class SelectCurrencyComposable(
    private val context: Context,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // This label is a literal string and is not derived from the screen function called below.
        LogScreenView(context, "SelectCurrencyFragment")
        CurrencySelectionDialog(onDismiss = { navController.popBackStack() })
    }
}
