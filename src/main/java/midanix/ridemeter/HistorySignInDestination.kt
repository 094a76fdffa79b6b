/*
 * Hosts sign-in from the history side, passing the label SignInScreen to LogScreenView and then
 * rendering SignInScreen with the navigation controller supplied at construction.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.signin.SignInScreen

internal class HistorySignInDestination(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(composable: AnimatedContentScope, backStack: NavBackStackEntry) {
        LogScreenView(context, "SignInScreen")
        SignInScreen(navController = navController)
    }
}
