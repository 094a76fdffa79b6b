/*
 * Renders the add-fee-line-item destination. It calls LogScreenView, then decodes
 * AddFeeLineItemScreenRoute from the back stack entry's bundle and shows the add-fees screen
 * (AddFeesScreen) with the controller. The steps follow the same order as the
 * add-fees-to-fare destination: log, decode, then render, all within an optional trace section.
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

private class HistoryAddFeeLineItemContent(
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
        -1651637768,
        changed,
        -1,
        "midanix.ridemeter.HistoryNavHost.<anonymous>.<anonymous>.<anonymous> (ComposeActivity.kt:522)",
      )
    }
    LogScreenView(
      context = context,
      screenName = "AddFeeLineItemScreen"
    )
    // An absent bundle is replaced by an empty one so decoding still receives a non-null Bundle.
    val arguments = backStackEntry.arguments ?: Bundle()
    // Maps every argument declared on the destination to its NavType, so decodeArguments knows how
    // to read each key from the bundle.
    val typeMap: Map<String, NavType<*>> =
      backStackEntry.destination.arguments.mapValues { (_, argument) -> argument.type }
    val route: AddFeeLineItemScreenRoute =
      AddFeeLineItemScreenRoute.serializer().decodeArguments(arguments, typeMap)
    AddFeesScreen(null, null, { navController.popBackStack() }, navController)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
