/*
 * Holds two composable lambdas: one renders App, the other is a navigation destination that
 * renders SupportNavHost.
 */
package midanix.ridemeter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal object ComposableSingletonsComposeActivityKt {
  val lambda1: @Composable () -> Unit = {
    App()
  }

  val lambda2: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SupportNavHost()
  }

}
