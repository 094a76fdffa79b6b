/*
 * Supplies the history destination of the top-level graph. It composes HistoryNavHost with the
 * root controller and nothing else. The nested host's own destinations, such as the fee and
 * profile screens, do their own screen-view logging.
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

private class MyAppHistoryContent(
  private val rootNavController: NavHostController,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
    composer: Composer?,
    changed: Int,
  ) {
    // The section opens only while tracing is active and closes after HistoryNavHost returns.
    if (isTraceInProgress()) {
      traceEventStart(
        -2040155697,
        changed,
        -1,
        "midanix.ridemeter.MyApp.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ComposeActivity.kt:737)",
      )
    }
    HistoryNavHost(rootNavController = rootNavController)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
