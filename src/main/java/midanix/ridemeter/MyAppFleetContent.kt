/*
 * Supplies the fleet destination of the top-level graph. It composes FleetNavHost with the root
 * controller passed in at construction. It reads no arguments and logs no screen view, so
 * FleetNavHost's own destinations do any logging.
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

private class MyAppFleetContent(
  private val rootNavController: NavHostController,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
    composer: Composer?,
    changed: Int,
  ) {
    // Guarded by isTraceInProgress so that no trace cost arises when nothing is recording.
    if (isTraceInProgress()) {
      traceEventStart(
        -1796618834,
        changed,
        -1,
        "midanix.ridemeter.MyApp.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ComposeActivity.kt:740)",
      )
    }
    FleetNavHost(rootNavController = rootNavController)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
