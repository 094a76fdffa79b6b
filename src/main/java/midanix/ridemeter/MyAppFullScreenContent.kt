/*
 * Supplies the full-screen destination of the top-level graph. It composes FullScreenNavHost with
 * the root controller and the FullScreenViewModel stored in this instance, so every invocation
 * passes the same view model instance. No route arguments are read.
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
import midanix.ridemeter.fullscreen.FullScreenViewModel

private class MyAppFullScreenContent(
  private val rootNavController: NavHostController,
  private val fullScreenViewModel: FullScreenViewModel,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
    composer: Composer?,
    changed: Int,
  ) {
    // The trace section covers only the FullScreenNavHost call.
    if (isTraceInProgress()) {
      traceEventStart(
        -1309545108,
        changed,
        -1,
        "midanix.ridemeter.MyApp.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ComposeActivity.kt:746)",
      )
    }
    FullScreenNavHost(
      rootNavController = rootNavController,
      viewModel = this@MyAppFullScreenContent.fullScreenViewModel
    )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
