/*
 * Shows the start-ride screen: a StartRideViewModel drives BaseView, whose content lists the fare
 * items and, depending on the current UI state, shows the welcome sheet, a QR-code dialog and a
 * fare-details dialog. View effects emitted by the model are handled here. Some report back to the
 * model, one shows a toast, one clears the stored resume-ride data, and StartRideService launches
 * a GPS service and then navigates to the riding route. A single remote-config flag picks both the
 * service class and the riding screen version, so the service that is started and the screen that
 * is opened always belong to the same version.
 */
package midanix.ridemeter.screens.startride

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import midanix.ridemeter.R
import midanix.ridemeter.RidingFragmentRoute
import midanix.ridemeter.common.util.SharedPreferencesUtils
import midanix.ridemeter.deprecated.oldmeterridescreen.GpsService
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemFromState
import midanix.ridemeter.screens.faredetailsdialog.FareDetailsDialog
import midanix.ridemeter.screens.ridingv2.gpsservice.GpsServiceV2
import midanix.ridemeter.screens.triprequestqrcodedialog.TripRequestQrCodeDialog

@Suppress("ComposableParamOrder")
@Composable
fun StartRideScreen(navController: NavHostController) {
    val context = LocalContext.current
    // The factory builds the model, and viewModel() scopes it to the current owner, so the same
    // instance is returned across recompositions.
    val model: StartRideViewModel = viewModel(factory = StartRideViewModel.Factory())
    BaseView(
        testTag = "start_ride_screen",
        modifier = Modifier,
        viewModel = model,
        navController = navController,
        onViewEffect = { viewEffect ->
            when (viewEffect) {
                StartRideViewEffects.RequestLocationSettings ->  model.onScreenActive()
                StartRideViewEffects.ShowLocationPermissionsScreen -> {

                }
                is StartRideViewEffects.StartFleetSharing -> {
                    // Only premium fleets report the fleet start back to the model; for any other
                    // fleet this effect does nothing.
                    if (viewEffect.isPremiumFleet) {
                        model.onFleetServiceStarted()
                    }
                }
                is StartRideViewEffects.NoFaresAvailable -> {
                    model.onNoFaresAvailableTracked()
                    // messageRes is a format string, and the service name is filled in as its
                    // single argument.
                    val message = context.getString(viewEffect.messageRes, viewEffect.serviceName)
                    Toast.makeText(
                        context,
                        message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                is StartRideViewEffects.StartRideService -> {
                    // The model is notified first, and only then is the service started and
                    // navigation performed.
                    model.onStartRideServiceRequested()
                    handleStartRideService(context = context, viewEffect = viewEffect, navController = navController)
                }

                StartRideViewEffects.ClearResumeRideBundle -> {
                    // Removes the saved resume-ride bundle from shared preferences.
                    SharedPreferencesUtils.clearResumeRideBundle(context)
                }
            }
            // Handle view effects
        },
        topBar = ComposableSingletonsStartRideScreen.startRideTopBarLambda,
        bottomBar = ComposableSingletonsStartRideScreen.startRideContentLambda,
        floatingAction = ComposableSingletonsStartRideScreen.createCustomFareFabLambda,
        errorContent = { _, _ -> },
        loadingContent = { },
    ) { uiState ->
        var isWelcomeSheetVisible = uiState.isWelcomeToMeterSheetVisible
        val modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)
        LazyColumn(
            modifier = modifier,
            contentPadding = PaddingValues(bottom = 72.dp)
        ) {
            // Adds one list item per fare state, looked up by index. An empty list shows nothing
            // except the 72dp bottom padding.
            items(uiState.faresForRideService.size) {
                ListItemFromState(uiState.faresForRideService[it])
            }
        }
        WelcomeBottomSheet(isWelcomeSheetVisible, model::onWelcomeSheetDismissed, model::onWelcomeSheetContinue)
        // The QR dialog appears only when both a location and a fare are set. If either one is
        // null, no dialog is shown.
        if (uiState.qrCodeDialogLocation != null && uiState.qrCodeDialogFare != null) {
            TripRequestQrCodeDialog(
                navController,
                uiState.qrCodeDialogLocation,
                uiState.qrCodeDialogFare,
                model::onQrCodeDialogDismiss
            )
        }
        val localFareDetailsDialogFare = uiState.fareDetailsDialogFare
        // The details dialog appears whenever the state holds a fare, and its dismiss callback
        // goes back to the model.
        if (localFareDetailsDialogFare != null) {
            FareDetailsDialog(
                navController,
                localFareDetailsDialogFare,
                model::onFareDetailsDialogDismiss
            )
        }
    }
}

/**
 * Builds the GPS service intent, starts the service, and then navigates to the riding route with
 * the same version choice.
 */
private fun handleStartRideService(
    context: Context,
    viewEffect: StartRideViewEffects.StartRideService,
    navController: NavHostController
) {
    val location = viewEffect.location
    // The flag is read on every call. Both branches attach the same three extras and differ only
    // in the service class. For example, when the flag is true, GpsServiceV2 is started and
    // useRidingScreenV2 is true.
    val enableRidingScreenRefactor = RemoteConfigRepository.getInstance().getBoolean("android_enable_riding_screen_refactor")

    val gpsIntent = if (enableRidingScreenRefactor) {
        Intent(context, GpsServiceV2::class.java).also { intent ->
            SentryLogger.d("Starting GpsServiceV2 with: ${viewEffect.selectedRideService}")
            intent.putExtra(
                context.getString(R.string.ride_service),
                viewEffect.selectedRideService
            )
            // The safe call puts a null fare into the extra when no ride service is selected.
            intent.putExtra(
                "bundle_extra_selected_fare",
                viewEffect.selectedRideService?.selectedFare
            )
            // These extra keys are plain string literals, so the receiving service has to read
            // exactly the same keys.
            intent.putExtra(
                "bundle_extra_first_zoom_map_location",
                location
            )
        }
    } else {
        Intent(context, GpsService::class.java).also { intent ->
            SentryLogger.d("Starting GpsService with: ${viewEffect.selectedRideService}")
            intent.putExtra(
                context.getString(R.string.ride_service),
                viewEffect.selectedRideService
            )
            intent.putExtra(
                "bundle_extra_selected_fare",
                viewEffect.selectedRideService?.selectedFare
            )
            intent.putExtra(
                "bundle_extra_first_zoom_map_location",
                location
            )
        }
    }
    SentryLogger.d("GPS intent extras before starting: ${gpsIntent.extras}")

    // The service start is requested before navigating, so it has already been requested by the
    // time the riding route opens.
    context.startService(gpsIntent)

    // The route receives null, the tapped location, false, and the same V2 flag that chose the
    // service class.
    navController.navigate(
        RidingFragmentRoute(
            null,
            location,
            false,
            useRidingScreenV2 = enableRidingScreenRefactor
        )
    )
}
