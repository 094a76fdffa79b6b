/*
 * Shows the trip request QR code destination: it logs a screen view, then passes the route's QR
 * code URL to the screen.
 */
package midanix.ridemeter

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import midanix.ridemeter.fare_estimate.TripRequestQrCodeScreen

class StartRideNavHostTripRequestQrCode(
    private val context: Context,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        LogScreenView(context, "TripRequestQrCode")
        // toRoute rebuilds TripRequestQrCodeRoute from this entry's navigation arguments, so the
        // caller sets the URL when it navigates here.
        val route = backStackEntry.toRoute<TripRequestQrCodeRoute>()
        TripRequestQrCodeScreen(qrCodeUrl = route.qrCodeUrl)
    }
}
