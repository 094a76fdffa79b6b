/*
 * Shows the pick-up stage of a dispatch: an embedded turn-by-turn navigation map sits above a
 * panel with the pick-up details, a start-ride button and a navigation-app dialog. PickingUpScreen
 * builds a PickingUpViewModel for the dispatch id and gets a Navigator from the map fragment once.
 * It then carries out the one-shot effects the view model emits: routing in the embedded navigator
 * or handing the waypoints to Google Maps or Waze, applying audio settings, and starting the
 * meter. The Navigator lives in Compose state that starts as null, and every Navigator helper here
 * takes a nullable receiver, so effects that arrive before it is ready skip the map work.
 */
package midanix.ridemeter.screens.dispatchpickingup

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.compose.AndroidFragment
import androidx.fragment.compose.rememberFragmentState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.google.android.libraries.navigation.NavigationApi
import com.google.android.libraries.navigation.Navigator
import com.google.android.libraries.navigation.RoutingOptions
import com.google.android.libraries.navigation.SupportNavigationFragment
import com.google.android.libraries.navigation.Waypoint
import midanix.ridemeter.R
import midanix.ridemeter.RidingFragmentRoute
import midanix.ridemeter.common.util.MapNavigationUtil
import midanix.ridemeter.deprecated.oldmeterridescreen.GpsService
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.models.UserPreferences
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.screens.base.nav.UserNavigationRepository
import midanix.ridemeter.screens.base.nav.ViewAction
import midanix.ridemeter.screens.dispatchincoming.DispatchPickUpInfoRow
import midanix.ridemeter.screens.dispatchincoming.NavigationDialog
import midanix.ridemeter.screens.dispatchincoming.pxToDp
import midanix.ridemeter.screens.riding.RidingRepository
import midanix.ridemeter.screens.ridingv2.NavigationManager

/**
 * Needs a NavHostController for the fallback navigation path, and must run inside an
 * AppCompatActivity (see the cast below).
 */
@Composable
fun PickingUpScreen(
    controller: NavHostController,
    dispatchId: String,
) {
    // The factory receives dispatchId; viewModel() returns the existing instance for the same
    // owner on later recompositions.
    val viewModel: PickingUpViewModel =
        viewModel(
            PickingUpViewModel::class,
            factory = PickingUpViewModel.Factory(dispatchId),
        )

    val context = LocalContext.current

    val dispatch by viewModel.currentDispatch.collectAsState()

    // Held in state so that assigning it in onNavigatorReady recomposes the screen, and so the
    // effect collector reads the current value when each effect arrives, not the null present at
    // launch.
    var navigator by remember {
        mutableStateOf<Navigator?>(null)
    }
    // Keyed on Unit, the collector starts once and runs while this composable stays in
    // composition; effects are handled in emission order.
    LaunchedEffect(Unit) {
        viewModel.viewEffects.collect {
            when (it) {
                is PickingUpViewModel.ViewEffects.SetRouteToNavigationApp ->
                    when (it.navigationApp) {
                        // With no navigator yet, navigateToPlace does nothing and shows no
                        // message.
                        NavigationApp.METER ->
                            navigator.navigateToPlace(
                                context,
                                it.navigationDestination.waypoints,
                                RoutingOptions(),
                            )
                        NavigationApp.GOOGLE_MAPS -> MapNavigationUtil.openGoogleMaps(context, it.navigationDestination.waypoints)
                        NavigationApp.WAZE -> MapNavigationUtil.openWaze(context, it.navigationDestination.waypoints)
                    }

                is PickingUpViewModel.ViewEffects.SetUpAudio -> navigator.setAudioFlags(it.userPrefs)
                is PickingUpViewModel.ViewEffects.StartMeter -> {
                    // Navigation is torn down before the meter service starts; the shared
                    // NavigationManager is stopped even if the local navigator is still null.
                    navigator.removeNavigation()
                    RidingRepository.instance.resetRepository()
                    // The ride service goes under a key read from a string resource, while the
                    // navigation flag uses a literal key; the service must read both with the same
                    // keys.
                    val intent = Intent(context, GpsService::class.java)
                    intent.putExtra(
                        context.getString(R.string.ride_service),
                        it.selectedRideService,
                    )
                    intent.putExtra(
                        "bundle_extra_was_navigation_used",
                        it.didUseNavigation,
                    )

                    context.startService(intent)
                    // Both routes below get this flag, so the riding screen version is chosen
                    // independently of which navigation path is taken.
                    val enableNewRidingScreen =
                        RemoteConfigRepository.getInstance().getBoolean(
                            "android_enable_riding_screen_refactor",
                        )
                    // When this remote flag is on, navigation is requested through the shared
                    // UserNavigationRepository; otherwise this screen's own controller navigates
                    // directly.
                    if (RemoteConfigRepository.getInstance()
                            .getBoolean(
                                "android_enable_user_navigation_repository",
                            )
                    ) {
                        UserNavigationRepository.getInstance()
                            .setViewAction(
                                ViewAction.NavigateToRoute(
                                    RidingFragmentRoute(it.dispatch, null, useRidingScreenV2 = enableNewRidingScreen),
                                ),
                            )
                    } else {
                        controller.navigate(
                            RidingFragmentRoute(it.dispatch, null, useRidingScreenV2 = enableNewRidingScreen),
                        )
                    }
                }
            }
        }
    }

    // The cast throws ClassCastException when the composition is hosted by any other kind of
    // context.
    val activity = (context as AppCompatActivity)
    val rootWindowInsets = activity.window.decorView.rootWindowInsets

    // Read once at first composition, in pixels; it falls back to 0 when the decor view has no
    // root insets yet, leaving the button only 85 dp from the top.
    val height =
        remember {
            val height =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    rootWindowInsets?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
                } else {
                    @Suppress("DEPRECATION")
                    rootWindowInsets?.systemWindowInsetTop ?: 0
                }
            height
        }

    // Only the bottom safe-drawing inset is applied, so the map extends under the status bar and
    // the button's top offset is added separately from height.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(
                    WindowInsets
                        .safeDrawing.only(
                            WindowInsetsSides.Bottom,
                        ),
                ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The status bar height converted by pxToDp, plus a fixed 85 dp, used as the button's top
        // padding.
        var fabMargin = pxToDp(height) + 85.dp

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Weight 1 gives the map all the height the bottom panel does not take.
            AndroidFragment<SupportNavigationFragment>(
                modifier = Modifier.weight(1f),
                fragmentState = rememberFragmentState(),
                arguments = Bundle.EMPTY,
                onUpdate = { fragment ->
                    if (navigator == null) {
                        // onUpdate can run more than once; the null check keeps getNavigator from
                        // being called again once a navigator has been stored.
                        NavigationApi.getNavigator(
                            fragment.requireActivity(),
                            object : NavigationApi.NavigatorListener {
                                @SuppressLint("MissingPermission")
                                override fun onNavigatorReady(ready: Navigator) {
                                    // Store the navigator, share it with the NavigationManager
                                    // singleton, then notify the view model, so anything started
                                    // from onNavigationReady finds it already set here.
                                    navigator = ready
                                    NavigationManager.getInstance().setNavigator(ready)
                                    viewModel.onNavigationReady()
                                    RoutingOptions().travelMode(RoutingOptions.TravelMode.DRIVING)
                                }

                                // The numeric error code is appended directly after the localized
                                // text.
                                override fun onError(
                                    @NavigationApi.ErrorCode errorCode: Int,
                                ) {
                                    // This call passes true, so the message is both reported
                                    // and shown.
                                    displayMessage(
                                        context,
                                        context.getString(
                                            R.string.error_starting_navigation,
                                        ) + errorCode,
                                        true,
                                    )
                                }
                            },
                        )
                    }
                    fragment.getMapAsync {
                        // Runs on every update, so the compass is disabled again each time the
                        // fragment updates.
                        it.uiSettings.isCompassEnabled = false
                    }
                },
            )
            // The delegated value is read again after the null check, hence the !!; the panel is
            // left out until the view model has a dispatch.
            if (dispatch != null) {
                PickingUpBottomInfo(dispatch!!, viewModel)
            }
        }
        // The button appears only while guidance is running; its click calls removeNavigation and
        // does not start the meter.
        if (navigator?.isGuidanceRunning == true) {
            FloatingActionButton(
                modifier =
                    Modifier
                        .alpha(0.8f)
                        .padding(horizontal = 16.dp)
                        .padding(top = fabMargin),
                onClick = {
                    navigator.removeNavigation()
                },
                content = {},
            )
        }
    }
}

/**
 * Bottom panel with the start-ride button, the pick-up details and the navigation-app dialog;
 * every user action is forwarded to viewModel.
 */
@Composable
fun PickingUpBottomInfo(
    dispatch: Dispatch,
    viewModel: PickingUpViewModel,
) {
    // Starts as null until the DataStore emits, so the first frame always uses non-metric units.
    val preferences = DataStoreRepository.getInstance().userPreferencesFlow.collectAsState(initial = null)

    var metric = false
    val prefs = preferences.value
    if (prefs != null) {
        // Stays false when no fare is selected or the fare gives no metric value.
        metric = prefs.selectedFare?.metric ?: false
    }

    Column(
        modifier =
            Modifier.background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .padding(start = 16.dp, top = 12.dp, end = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Shows a fixed placeholder string rather than a value taken from the dispatch.
            Text(
                text = stringResource(R.string.default_dispatch_amount_placeholder),
                style = MaterialTheme.typography.displayMedium,
            )
            Button(
                modifier =
                    Modifier
                        .padding(start = 8.dp)
                        .weight(1f),
                onClick = { viewModel.startMeterClicked() },
            ) {
                Text(text = stringResource(R.string.start_ride))
            }
        }

        // The trailing lambda hands the clicked row's navigation destination to the view model.
        DispatchPickUpInfoRow(
            dispatch,
            metric,
            color = MaterialTheme.colorScheme.surface,
        ) { navDestination ->
            viewModel.onLocationRowClicked(navDestination)
        }
    }

    // Dialog visibility, chosen app and the ask-again choice all come from view model flows; the
    // ask flag reads false until its flow emits.
    NavigationDialog(
        showDialog = viewModel.showNavigationDialog.collectAsState().value,
        app = viewModel.selectedNavigationApp.collectAsState().value,
        askWhichAppToUse =
            viewModel.askNavigationAppToUse
                .collectAsState(initial = false)
                .value,
        onAskWhichNavigationAppToUseChanged = { value -> viewModel.onAskWhichNavigationAppToUseChanged(value) },
        onNavigationOptionClicked = { option -> viewModel.onNavigationOptionClicked(option) },
        confirmNavigation = { viewModel.confirmNavigation() },
        dismissNavigationDialog = { viewModel.dismissNavigationDialog() },
    )
}

/**
 * With a null navigator nothing is applied. Example: mute state 2 gives audio guidance 10 with
 * Bluetooth enabled and 2 without; state 4 gives 12 or 4; 0 and any other value give 0.
 */
private fun Navigator?.setAudioFlags(userPrefs: UserPreferences) {
    val audioMuteState = userPrefs.navigationMuteState
    val bluetoothState = userPrefs.isNavigationBluetoothEnabled

    if (this != null) {
        // Maps the stored mute state to audio guidance flags.
        val navigatorState =
            when (audioMuteState) {
                0 -> 0
                2 -> if (bluetoothState) 10 else 2
                4 -> if (bluetoothState) 12 else 4
                else -> 0
            }
        this.setAudioGuidance(navigatorState)
    }
}

/**
 * When reportAndShow is false the message is dropped entirely; every call in this file passes
 * true.
 */
private fun displayMessage(
    context: Context,
    message: String,
    reportAndShow: Boolean,
) {
    if (reportAndShow) {
        SentryCrashReporter.report(Exception(message))
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Each item becomes a waypoint by place id when one is present, otherwise by its coordinates,
 * keeping the list order.
 */
private fun Navigator?.navigateToPlace(
    context: Context,
    destinations: List<PlaceHistoryItem>,
    routingOptions: RoutingOptions,
) {
    val waypoints =
        destinations.map { item: PlaceHistoryItem ->
            if (item.placeID != null) Waypoint.builder().setPlaceIdString(item.placeID).build() else Waypoint.builder().setLatLng(
                item.coordinate.latitude,
                item.coordinate.longitude,
            ).build()
        }

    // setDestinations returns a future whose listener gets the route status; guidance starts only
    // on OK, and every other status is reported and toasted, with the raw code appended for
    // unlisted ones.
    this?.setDestinations(
        waypoints,
        routingOptions,
    )?.setOnResultListener { code ->
        when (code) {
            Navigator.RouteStatus.OK -> this?.startGuidance()
            Navigator.RouteStatus.NO_ROUTE_FOUND -> displayMessage(context, context.getString(R.string.error_starting_navigation_no_route_found), true)
            Navigator.RouteStatus.NETWORK_ERROR -> displayMessage(context, context.getString(R.string.error_starting_navigation_network_error), true)
            Navigator.RouteStatus.ROUTE_CANCELED -> displayMessage(context, context.getString(R.string.error_starting_navigation_route_canceled), true)
            else -> displayMessage(context, context.getString(R.string.error_starting_navigation) + code, true)
        }
    }
}

/**
 * Removes the navigation route drawn on the map and stops guidances.
 */
private fun Navigator?.removeNavigation() {
    // Remove destinations from the map.
    this?.clearDestinations()
    // Stop guidance.
    this?.stopGuidance()

    // Runs even when the receiver is null, so the shared NavigationManager is stopped in every
    // case.
    NavigationManager.getInstance().stopNavigation()
}
