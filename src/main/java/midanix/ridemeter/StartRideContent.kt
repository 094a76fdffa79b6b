/*
 * Supplies the first destination of the start-ride graph. It calls LogScreenView under the name
 * StartRide, then StartRideScreen with two controllers and a fused location client. The root
 * controller and this graph's own controller are kept apart, so the screen receives both.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.android.gms.location.LocationServices
import midanix.ridemeter.start_ride.StartRideScreen

private class StartRideContent(
  private val context: Context,
  private val rootNavController: NavHostController,
  private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer?, Int, Unit> {

  override fun invoke(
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
    LogScreenView(context = context, screenName = "StartRide", composer = composer, changed = 48)
    // The location client is fetched from the stored context on every invocation and is not kept
    // in a field.
    StartRideScreen(
      rootNavController = rootNavController,
      navController = navController,
      fusedLocationClient = LocationServices.getFusedLocationProviderClient(context),
      composer = composer,
      changed = 0,
    )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
