/*
 * Navigation destination for sign-in: invoking it logs a screen view under a fixed label and then
 * draws SignInScreen, which takes only the controller given at construction.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.signin.SignInScreen

internal class SignInContent(
    private val context: Context,
    private val navController: NavHostController,
) {
    /**
     * The two-parameter signature lets an instance be used where a function taking the scope and
     * the entry is expected.
     */
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        LogScreenView(context, "SignInScreen")
        SignInScreen(navController)
    }
}
