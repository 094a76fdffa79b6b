/*
 * Supplies the first destination of the start-ride graph. It calls LogScreenView under the name
 * StartRide, then StartRideScreen with this graph's own controller.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import midanix.ridemeter.screens.startride.StartRideScreen

private class StartRideContent(
  private val context: Context,
  private val rootNavController: NavHostController,
  private val navController: NavHostController,
) {

  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
    composer: Composer?,
    changed: Int,
  ) {
    if (isTraceInProgress()) {
      traceEventStart(
        1948288815,
        changed,
        -1,
        "midanix.ridemeter.StartRideNavHost.<anonymous>.<anonymous>.<anonymous> (ComposeActivity.kt:333)",
      )
    }
    // Logging comes before the screen here, unlike the edit-custom-fare destination in this graph.
    LogScreenView(context = context, screenName = "StartRide")
    StartRideScreen(navController)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
