/*
 * Supplies the edit-custom-fare destination of the start-ride graph. It rebuilds
 * EditCustomFareScreenRoute from the back stack entry's bundle, calls LogScreenView, and passes
 * the route's fare to EditCustomFareScreen. Decoding comes before LogScreenView
 * here. If decoding throws, the call stops before LogScreenView is reached, the reverse of the
 * history destinations.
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
import midanix.ridemeter.screens.editcustomfare.EditCustomFareScreen

private class StartRideEditCustomFareContent(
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
        -254850288,
        changed,
        -1,
        "midanix.ridemeter.StartRideNavHost.<anonymous>.<anonymous>.<anonymous> (ComposeActivity.kt:396)",
      )
    }
    // A null bundle is swapped for an empty one, so decoding always gets a Bundle object.
    val arguments = backStackEntry.arguments ?: Bundle()
    // For example, an argument named fare maps to the NavType registered for it, which tells
    // decodeArguments how to read that key.
    val typeMap: Map<String, NavType<*>> =
      backStackEntry.destination.arguments.mapValues { (_, argument) -> argument.type }
    val route: EditCustomFareScreenRoute =
      EditCustomFareScreenRoute.serializer().decodeArguments(arguments, typeMap)
    LogScreenView(
      context = context,
      screenName = "EditCustomFareFragment"
    )
    EditCustomFareScreen(route.fare, navController)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
