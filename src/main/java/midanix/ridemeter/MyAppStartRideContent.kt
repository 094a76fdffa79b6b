/*
 * Supplies the start-ride destination of the top-level graph. It composes StartRideNavHost and
 * hands down the root controller, so the nested graph can still reach the outer navigation. It
 * logs no screen view itself.
 */
package midanix.ridemeter

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

private class MyAppStartRideContent(
  private val rootNavController: NavHostController,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope, backStackEntry: NavBackStackEntry, composer: Composer?, changed: Int
  ) {
    // Start and end share the same guard, so only the nested host's composition is inside the
    // trace section.
    if (isTraceInProgress()) {
      traceEventStart(
        -278586778,
        changed,
        -1,
        "midanix.ridemeter.MyApp.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ComposeActivity.kt:734)",
      )
    }
    StartRideNavHost(rootNavController = rootNavController)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
