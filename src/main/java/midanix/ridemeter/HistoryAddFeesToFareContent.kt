/*
 * Renders the add-fees-to-fare destination. When invoked as the destination's content, it calls
 * LogScreenView, rebuilds the typed route from the back stack entry's argument bundle, and passes
 * the route's trip id to the add-fees screen (AddFeesScreen) along with the controller. LogScreenView is
 * called before decoding, and everything runs between an optional trace start and end.
 */
package midanix.ridemeter

import android.content.Context
import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.serialization.decodeArguments
import midanix.ridemeter.screens.addfees.AddFeesScreen

private class HistoryAddFeesToFareContent(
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
        -328458822,
        changed,
        -1,
        "midanix.ridemeter.HistoryNavHost.<anonymous>.<anonymous>.<anonymous> (ComposeActivity.kt:509)",
      )
    }
    LogScreenView(
      context = context,
      screenName = "AddFeesToFareScreen"
    )
    // A missing bundle becomes an empty one, so decodeArguments always gets a Bundle and never
    // null.
    val arguments = backStackEntry.arguments ?: Bundle()
    val typeMap: Map<String, NavType<*>> =
      backStackEntry.destination.arguments.mapValues { (_, argument) -> argument.type }
    // Each route field is read from the bundle under its argument name, using the NavType from the
    // map built above.
    val route: AddFeesToFareScreenRoute =
      AddFeesToFareScreenRoute.serializer().decodeArguments(arguments, typeMap)
    AddFeesScreen(route.tripId, null, { navController.popBackStack() }, navController)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
