/*
 * Shows a trip's fare breakdown in a bottom sheet over a map of its route, or a Pro sign-up prompt
 * in the sheet when Meter Pro is off and no trip has been saved. TripEstimateScreen builds
 * TripEstimateViewModel from its three arguments, reads its flows and formatted strings, and sends
 * every user action back to it. The view model answers with one-off view effects. A single
 * collector turns those into navigation, toasts, or a hand-off to Google Maps or Waze through the
 * two private helpers. Each helper tries the app, then its store page, then shows a toast with the
 * error.
 */
package midanix.ridemeter.trip_estimate

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import midanix.ridemeter.AddFeesToFareScreenRoute
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.TripOptionsScreenRoute
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.fleet.incoming_dispatch.pxToDp
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.riding.NavigationDestination
import midanix.ridemeter.riding.RidingBottomSheet
import midanix.ridemeter.riding.RidingGoogleMap

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripEstimateScreen(
    navHostController: NavHostController,
    encodedEstimatedTrip: String,
    route: ApiService.RouteData?,
    destination: ApiService.Place
) {
    val context = LocalContext.current
    // The factory is used only when the view model is first created for this owner. Later
    // recompositions with different arguments get the existing instance back, not a rebuilt one.
    val viewModel = viewModel<TripEstimateViewModel>(factory = TripEstimateViewModel.Factory(encodedEstimatedTrip, route, destination))

    // Until the flow emits, hasSavedTrip reads as false. So the Options button stays hidden, and a
    // user without Pro sees the sign-up prompt rather than the breakdown.
    val hasSavedTrip by viewModel.hasSavedTrip.collectAsState(initial = false)
    val isMeterProEnabled by InAppPurchaseUtil.instance.isMeterProEnabled.collectAsState()

    // Keying on Unit starts the collector once when the screen enters composition and keeps it
    // alive until it leaves. Recomposition does not restart it, so no second collector ever runs
    // alongside the first.
    LaunchedEffect(Unit) {
        viewModel.viewEffects.collect { effect ->
            when (effect) {
                TripEstimateViewModel.ViewEffects.ShowManageSubscriptionScreen -> navHostController.navigate(ManageSubscriptionScreenRoute)
                is TripEstimateViewModel.ViewEffects.ShowAddFeesToFareScreen -> navHostController.navigate(AddFeesToFareScreenRoute(effect.tripId, effect.currentFare))
                is TripEstimateViewModel.ViewEffects.ShowTripOptions -> navHostController.navigate(TripOptionsScreenRoute(effect.tripId, true))
                is TripEstimateViewModel.ViewEffects.StartGuidanceWithNavApp -> when (effect.option) {
                    // Both external apps get the destination argument passed to this screen, not
                    // viewModel.destination.
                    NavigationApp.GOOGLE_MAPS -> navigateWithGoogleMaps(context, destination)
                    NavigationApp.WAZE -> navigateWithWaze(context, destination)
                    // Only GOOGLE_MAPS and WAZE are offered through availableApps below, so METER
                    // has no external app to open here.
                    NavigationApp.METER -> {
                        // no-op
                    }
                }
                is TripEstimateViewModel.ViewEffects.ShowToast -> Toast.makeText(context, effect.toastResId, Toast.LENGTH_SHORT).show()
            }
        }
    }
    val scaffoldState = rememberBottomSheetScaffoldState()

    // Computed once per recomposition and shared by the sheet's totalCost parameter and the large
    // header text, so both always show the same string.
    val totalCost = viewModel.totalCostString()

    // Visibility is a plain view model property read during composition. Both dismissing and
    // pressing OK clear it, which hides the dialog on the next recomposition.
    if (viewModel.isShowingTollInfoDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.isShowingTollInfoDialog = false },
            confirmButton = {
                FilledTonalButton(onClick = { viewModel.isShowingTollInfoDialog = false }) {
                    Text(text = stringResource(id = android.R.string.ok))
                }
            },
            title = {
                Text(text = stringResource(id = R.string.fees_dialog_title))
            },
            text = {
                Text(text = stringResource(id = R.string.toll_info_message))
            }
        )
    }

    // The 120dp peek keeps the top of the sheet visible over the map. With no drag handle, swiping
    // is the only way to expand it.
    BottomSheetScaffold(
        sheetPeekHeight = 120.dp,
        scaffoldState = scaffoldState,
        sheetDragHandle = null,
        sheetSwipeEnabled = true,
        sheetContent = {
            if (!isMeterProEnabled && !hasSavedTrip) {
                ListItem(headlineContent = {
                    Text(text = stringResource(id = R.string.pro_header))
                }, modifier = Modifier.clickable { viewModel.onShowProScreen() }, supportingContent = {
                    Text(text = stringResource(id = R.string.pro_body))
                }, trailingContent = {
                    SuggestionChip(
                        onClick = { viewModel.onShowProScreen() },
                        label = {
                            Text(text = stringResource(id = R.string.pro_sign_up))
                        }
                    )
                })
            } else {
                // Surge reads 1.0f until the view model's flow emits its first value.
                val surge = viewModel.surge.collectAsState(initial = 1.0f).value
                val minuteRate = viewModel.minuteRateString()
                val mileRate = viewModel.distanceRateString()
                val distanceUnit = viewModel.distanceUnit
                val baseFare = viewModel.baseFare()
                val distanceString = viewModel.distanceString()
                val distanceCost = viewModel.distanceCostString()
                val timeCost = viewModel.timeCostString()
                val fees = viewModel.feesString()
                val tolls = viewModel.tollCostString()
                // The two bare nulls are positional and must stay in these exact slots between the
                // named arguments. onWaitTimeRowClicked throws because this screen never runs a
                // wait timer; with no wait-time fee the two wait-time dialog callbacks never run.
                RidingBottomSheet(
                    totalCostString = totalCost,
                    surgeMultiplier = surge,
                    minuteRateString = minuteRate,
                    distanceRateString = mileRate,
                    distanceUnit = distanceUnit,
                    baseFare = baseFare,
                    distanceString = distanceString,
                    distanceCostString = distanceCost,
                    timeCostString = timeCost,
                    feesString = fees,
                    tollCostString = tolls,
                    waitTimeCost = viewModel.waitTimeCost(),
                    timeString = viewModel.timeString(),
                    destinationPlace = destination,
                    null,
                    isNavigating = viewModel.isShowingNavigationDialog,
                    null,
                    confirmNavigationApp = { option -> viewModel.onNavigationOptionConfirmed(option) },
                    dismissNavigationDialog = { viewModel.dismissEndRideDialog() },
                    showNavigationDialog = { _: NavigationDestination -> viewModel.showNavigationDialog() },
                    onAddFeesClicked = { viewModel.onAddFeesToFareClicked() },
                    onTollInfoClicked = { viewModel.onTollInfoClicked() },
                    onShowProScreen = { viewModel.onShowProScreen() },
                    onWaitTimeRowClicked = { throw IllegalStateException("Wait time should not be started from TripEstimateScreen") },
                    onWaitTimeDismissed = {
                        //no op
                    },
                    onWaitTimeConfirmed = {
                        //noop
                    },
                    list = listOf(NavigationApp.GOOGLE_MAPS, NavigationApp.WAZE)
                ) {
                    // Header row passed as the trailing content. The total fills the remaining
                    // width through weight(1f), and the Options button appears only once a trip
                    // has been saved.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            modifier = Modifier.weight(1.0f),
                            text = totalCost,
                            style = MaterialTheme.typography.displayLarge
                        )
                        if (hasSavedTrip) {
                            FilledTonalButton(onClick = { viewModel.onShowTripOptions() }) {
                                Text(text = stringResource(id = R.string.options))
                            }
                        }
                    }
                }
            }
        },
    ) {

        // The `as` cast throws ClassCastException if the screen is hosted by anything other than
        // an AppCompatActivity.
        val activity = context as AppCompatActivity

        // Read once and remembered across recompositions. rootWindowInsets is null before the
        // decor view is attached, in which case the height falls back to 0. API 30 and up query
        // the status-bar inset type; older versions use the deprecated system window top inset.
        val statusBarHeightPx = remember {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.window.decorView.rootWindowInsets
                    ?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
            } else {
                @Suppress("DEPRECATION")
                activity.window.decorView.rootWindowInsets?.systemWindowInsetTop ?: 0
            }

        }

        // No live location is shown, and a null locationList becomes an empty list. Top padding
        // adds the scaffold's inset to the status bar height, converted from pixels, so map
        // content stays clear of the status bar.
        RidingGoogleMap(
            location = null,
            destinationPlace = viewModel.destination,
            locationList = viewModel.locationList ?: listOf(),
            route = route,
            padding = PaddingValues(
                top = it.calculateTopPadding() + pxToDp(statusBarHeightPx),
                bottom = it.calculateBottomPadding()
            )
        )
    }
}


private fun navigateWithWaze(context: Context, destination: ApiService.Place) {
    val location = destination.latLng
    try {
        // Uri.encode escapes spaces, ampersands and similar characters so a free-text description
        // cannot break the query string.
        val uri = if (location != null) {
            "waze://?ll=${location.latitude},${location.longitude}&navigate=yes"
        } else {
            "waze://?q=${Uri.encode(destination.description)}&navigate=yes"
        }

        context.startActivity(
            Intent(Intent.ACTION_VIEW, uri.toUri())
        )
    } catch (ex: ActivityNotFoundException) {
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    "market://details?id=com.waze".toUri()
                )
            )
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                context,
                ex.localizedMessage,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}

/**
 * Opens Google Maps navigation using the same coordinate-or-description choice and the same
 * store-then-toast fallback as the Waze helper.
 */
private fun navigateWithGoogleMaps(context: android.content.Context, place: ApiService.Place) {
    val location = place.latLng

    try {
        val uri = if (location != null) {
            "google.navigation:q=${location.latitude},${location.longitude}"
        } else {
            "google.navigation:q=${Uri.encode(place.description)}"
        }
        val gmmIntentUri = uri.toUri()
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // Pinning the package means a device without Google Maps throws ActivityNotFoundException
        // instead of offering another app. That exception is what triggers the store fallback.
        mapIntent.setPackage("com.google.android.apps.maps")
        context.startActivity(mapIntent)
    } catch (ex: ActivityNotFoundException) {
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    "market://details?id=com.google.android.apps.maps".toUri()
                )
            )
        } catch (ex: ActivityNotFoundException) {
            // Reached only when neither Maps nor a store app can handle its intent.
            Toast.makeText(
                context,
                ex.localizedMessage,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
