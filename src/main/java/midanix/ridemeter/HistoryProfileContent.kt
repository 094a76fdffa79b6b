/*
 * Renders the profile destination. It calls LogScreenView under the name ProfileScreen and then
 * ProfileScreen with the controller. No route arguments are decoded, so the back stack entry
 * supplies nothing to the screen. The two calls are wrapped in a trace section that opens and
 * closes only when tracing is in progress.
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
import midanix.ridemeter.screens.profile.ProfileScreen

private class HistoryProfileContent(
  private val context: Context,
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
        1981740055,
        changed,
        -1,
        "midanix.ridemeter.HistoryNavHost.<anonymous>.<anonymous>.<anonymous> (ComposeActivity.kt:527)",
      )
    }
    // The screen name is the fixed string ProfileScreen, independent of the route.
    LogScreenView(context = context, screenName = "ProfileScreen")
    ProfileScreen(navController)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
