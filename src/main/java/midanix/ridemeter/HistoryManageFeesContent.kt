/*
 * Renders the manage-fees destination. It calls LogScreenView with a fixed screen name and then
 * the add-fees screen (AddFeesScreen) with the controller. Nothing is read from
 * the back stack entry, so this destination decodes no route. Both calls sit inside a trace
 * section that exists only while tracing is active.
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
import midanix.ridemeter.screens.addfees.AddFeesScreen

private class HistoryManageFeesContent(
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
      // The start here and the end at the bottom bracket exactly the two composable calls.
      traceEventStart(
        -990048295,
        changed,
        -1,
        "midanix.ridemeter.HistoryNavHost.<anonymous>.<anonymous>.<anonymous> (ComposeActivity.kt:518)",
      )
    }
    LogScreenView(
      context = context,
      screenName = "ManageFeesScreen"
    )
    AddFeesScreen(null, null, { navController.popBackStack() }, navController)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
