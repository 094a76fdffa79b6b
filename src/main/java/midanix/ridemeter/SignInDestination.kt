/*
 * Renders the sign-in destination: on each composition it logs a screen view, then shows the
 * sign-in screen with the controller. The back-stack entry parameter is named backStack here, and
 * nothing is read from it.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.signin.SignInScreen

private class SignInDestination(
    private val context: Context,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, backStack: NavBackStackEntry
    ) {
        LogScreenView(context, "SignInScreen")
        SignInScreen(navController)
    }
}
