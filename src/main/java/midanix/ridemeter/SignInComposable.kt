/*
 * Holds a Context and navigation controller so the sign-in destination can be invoked like a
 * function; each call passes a fixed label to LogScreenView, then draws the screen.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.signin.SignInScreen

/**
 * Navigation destination content for the sign-in screen; logs the screen view and shows it.
 */
internal class SignInComposable(
    private val context: Context,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStack: NavBackStackEntry
    ) {
        LogScreenView(context, "SignInScreen")
        // Receives the controller given to the constructor rather than one created here.
        SignInScreen(navController = navController)
    }
}
