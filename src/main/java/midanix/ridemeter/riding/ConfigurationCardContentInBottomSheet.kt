/*
 * The sheet of the Compose riding screen: the running total as its header over the fare rows of
 * RidingBottomSheet, fed by the riding view model's flows, and the wait time that runs in the
 * interval handed in.
 */
package midanix.ridemeter.riding

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.android.libraries.places.api.model.Place
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.util.Utils
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.models.WaitInterval

@Composable
fun ConfigurationCardContentInBottomSheet(
    totalCostString: String,
    viewModel: RidingViewModel,
    currentWaitInterval: WaitInterval?
) {
    val context = LocalContext.current
    // Minutes waited so far at the interval's rate; nothing while the ride runs.
    val waitTimeCost = currentWaitInterval?.let {
        (System.currentTimeMillis() / 1000 - it.start_time_seconds) / 60f * it.wait_cost_per_minute
    } ?: 0f
    RidingBottomSheet(
        totalCostString = totalCostString,
        surgeMultiplier = viewModel.surge.collectAsState(initial = 1f).value,
        minuteRateString = viewModel.minuteRateString.collectAsState(initial = "").value,
        distanceRateString = viewModel.distanceRateString.collectAsState(initial = "").value,
        distanceUnit = viewModel.distanceUnit.collectAsState(initial = R.string.emperial_unit).value,
        baseFare = viewModel.baseFare.collectAsState(initial = "").value,
        distanceString = viewModel.distanceString.collectAsState(initial = "").value,
        distanceCostString = viewModel.distanceCostString.collectAsState(initial = "").value,
        timeCostString = viewModel.timeCostString.collectAsState(initial = "").value,
        feesString = viewModel.feesString.collectAsState(initial = "").value,
        tollCostString = viewModel.tollCostString.collectAsState(initial = "").value,
        waitTimeCost = Utils.formatCurrency(waitTimeCost, viewModel.currency),
        timeString = viewModel.timeString.collectAsState(initial = "").value,
        destinationPlace = viewModel.destinationPlace.collectAsState().value?.toApiPlace(),
        dispatch = viewModel.dispatch,
        isNavigating = viewModel.isShowingNavigationDialog,
        waitTimeFee = null,
        confirmNavigationApp = { app ->
            // Another app guides by the destination's coordinates, as the navigation fragment does.
            viewModel.onNavigationAppConfirmed(app == NavigationApp.METER)?.let {
                val uri = if (app == NavigationApp.WAZE) {
                    "waze://?ll=${it.latLng.latitude},${it.latLng.longitude}&navigate=yes"
                } else {
                    "google.navigation:q=${it.latLng.latitude},${it.latLng.longitude}"
                }
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                } catch (exception: ActivityNotFoundException) {
                    Toast.makeText(context, exception.localizedMessage, Toast.LENGTH_LONG).show()
                }
            }
        },
        dismissNavigationDialog = { viewModel.dismissNavigationDialog() },
        showNavigationDialog = { viewModel.showNavigationDialog(it) },
        onAddFeesClicked = { viewModel.onAddFeesClicked() },
        onTollInfoClicked = { viewModel.setShowingTollInfoDialog(true) },
        onShowProScreen = { viewModel.onShowProScreen() },
        onWaitTimeRowClicked = { if (currentWaitInterval == null) viewModel.pauseTrip() else viewModel.resumeTrip() },
        onWaitTimeDismissed = { },
        onWaitTimeConfirmed = { },
    ) {
        Text(
            text = totalCostString,
            style = MaterialTheme.typography.displaySmall,
            modifier = Modifier.padding(16.dp)
        )
    }
}

/** The picked place in the form the map and the sheet take; no location when the pick had none. */
fun Place.toApiPlace(): ApiService.Place =
    ApiService.Place(id ?: "", displayName ?: "", location?.let { ApiService.LatLng(it.latitude, it.longitude) })
