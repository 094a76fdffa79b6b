/*
 * Builds the start-ride screen, where the user picks a ride service and fare and starts the meter.
 * It also turns one-shot view effects from StartRideViewModel into navigation, toasts, permission
 * requests and service starts. The ViewModel holds the state: the screen collects its flows for
 * display and sends every click back to it. When the screen enters composition it asks the
 * ViewModel to check permissions and become active, and when it leaves it tells the ViewModel to
 * go inactive. Starting a ride resets the shared riding repository, starts GpsService, gives the
 * first map location to the activity-scoped full-screen ViewModel, and only then navigates the
 * root graph.
 */
package midanix.ridemeter.start_ride

import android.Manifest
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.android.gms.location.FusedLocationProviderClient
import midanix.ridemeter.ComposeActivity
import midanix.ridemeter.FareDetailsFragmentRoute
import midanix.ridemeter.FullScreenRoute
import midanix.ridemeter.GpsService
import midanix.ridemeter.ManageCustomFaresScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.RidingFragmentRoute
import midanix.ridemeter.SetUpMeterScreenRoute
import midanix.ridemeter.SignInScreenRoute
import midanix.ridemeter.fleet.FleetService
import midanix.ridemeter.fullscreen.FullScreenViewModel
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.common.composable.BannerAd
import midanix.ridemeter.riding.RidingRepository
import midanix.ridemeter.start_ride.StartRideViewModel.ViewEffects
import midanix.ridemeter.viewmodel.BaseViewModelFactory
import android.content.Intent
import android.util.Log

/**
 * navController moves between screens inside this section, while rootNavController is used only to
 * leave for the full-screen riding flow. The location provider is passed into the ViewModel
 * through the factory.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StartRideScreen(
    rootNavController: NavHostController,
    navController: NavHostController,
    locationProvider: FusedLocationProviderClient
) {
    val context = LocalContext.current
    val startRideViewModel =
        viewModel<StartRideViewModel>(factory = BaseViewModelFactory { StartRideViewModel(locationProvider) })
    // Scoped to the activity rather than to this screen, so the full-screen flow reached through
    // the root graph sees the same instance and the start destination set below. The cast requires
    // the screen to be hosted in ComposeActivity.
    val fullScreenViewModel =  viewModel<FullScreenViewModel>(context as ComposeActivity)

    val lastLocation by startRideViewModel.lastLocation.collectAsState()
    // fare is null until selectedFare emits, which keeps the trip estimate icon hidden until then.
    val fare by startRideViewModel.selectedFare.collectAsState(null)

    // TODO: This shouldn't be here.
    var doesHavePermission by remember { mutableStateOf(false) }
    // The result only updates doesHavePermission. The launcher is fired from the
    // LaunchLocationSettingsScreen effect below.
    val requestPermissionLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            doesHavePermission = isGranted
        }

    val showRestartRideDialog = startRideViewModel.showRestartRideDialog

    // Makes its own one-time notification permission request each time this screen enters
    // composition.
    NotificationPermissionRequest()


    ResumeRideDialog(startRideViewModel, showRestartRideDialog)

    // Keyed on Unit, so the collector starts once when the screen enters composition and is
    // cancelled when it leaves. Effects emitted while the screen is gone are not handled by this
    // collector.
    LaunchedEffect(Unit) {
        startRideViewModel.viewEffects.collect { viewEffect ->
            Log.d("StartRideScreen", "ViewEffect: $viewEffect")
            when (viewEffect) {
                ViewEffects.LaunchLocationSettingsScreen -> {
                    // The background location permission exists from Android 10 (Q), so on older
                    // versions this effect does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        requestPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                }

                ViewEffects.ShowLocationPermissionsScreen -> {
                    // launchSingleTop keeps repeated permission or set-up effects from stacking
                    // copies of the set-up screen.
                    navController.navigate(SetUpMeterScreenRoute) {
                        launchSingleTop = true
                    }
                }

                is ViewEffects.LaunchTripEstimateScreen -> {
                    // The ViewModel supplies the destination itself, so the screen never decides
                    // which estimate route to open.
                    navController.navigate(viewEffect.screen)
                }

                is ViewEffects.ShowFareDetailsScreen -> {
                    // Only the selected fare travels with the route, not the whole ride service.
                    navController.navigate(FareDetailsFragmentRoute(checkNotNull(viewEffect.rideService.selectedFare)))
                }

                ViewEffects.ShowLoginScreen -> {
                    navController.navigate(SignInScreenRoute(true))
                }

                is ViewEffects.ShowManageCustomFaresScreen -> {
                    navController.navigate(ManageCustomFaresScreenRoute(viewEffect.areFleetFares))
                }

                is ViewEffects.ShowToast -> {
                    Toast.makeText(context, viewEffect.toastStringRes, Toast.LENGTH_SHORT).show()
                }

                // Fleet sharing runs as a foreground service, and an analytics event records that
                // it was started from this screen.
                ViewEffects.StartFleetSharing -> {
                    val serviceIntent = Intent(context, FleetService::class.java)
                    FirebaseAnalytics.getInstance(context).logEvent("fleet_service_started_start_ride", null)
                    context.startForegroundService(serviceIntent)
                }

                // Goes to the same single-top set-up route as ShowLocationPermissionsScreen.
                ViewEffects.SetUpMeterScreen -> {
                    navController.navigate(SetUpMeterScreenRoute) {
                        launchSingleTop = true
                    }
                }

                is ViewEffects.NoFaresAvailable -> {
                    FirebaseAnalytics.getInstance(context).logEvent("no_fares_available", null)
                    // The toast names the ride service that had no fares by placing its
                    // serviceName in the formatted string.
                    Toast.makeText(context, context.getString(R.string.no_fares_available_for, viewEffect.rideService.serviceName), Toast.LENGTH_SHORT)
                        .show()
                }

                is ViewEffects.StartRideService -> {
                    val firstZoomMapLocation = viewEffect.location

                    // The shared riding repository is reset before the GPS service is started, so
                    // the new ride does not begin with anything left in it.
                    RidingRepository.getInstance().resetRepository()
                    val gpsServiceIntent = Intent(context, GpsService::class.java)
                    // The ride service extra is keyed by a string resource, while the first zoom
                    // location uses a literal key. Whatever reads these extras must use the same
                    // keys.
                    gpsServiceIntent.putExtra(context.getString(R.string.ride_service), viewEffect.selectedRideService)
                    gpsServiceIntent.putExtra(
                        "bundle_extra_first_zoom_map_location",
                        firstZoomMapLocation
                    )
                    context.startService(gpsServiceIntent)


                    // The riding route gets null as its first argument and only the first zoom
                    // location.
                    val destination = RidingFragmentRoute(null, firstZoomMapLocation?.let { midanix.ridemeter.models.Location(it.latitude, it.longitude) })

                    // Set before navigating, so the start destination is already in the shared
                    // ViewModel when FullScreenRoute opens.
                    fullScreenViewModel.setStartDestination(destination)
                    rootNavController.navigate(FullScreenRoute) {
                        // Pops everything above the root graph's start destination, so going back
                        // from the ride lands on that start destination. restoreState brings back
                        // any saved state for FullScreenRoute.
                        popUpTo(rootNavController.graph.startDestinationId)
                        restoreState = true
                    }
                }

                // The rest serve StartRideFragment (dialogs, places search, API error toasts).
                else -> Unit
            }

        }
    }

    // Paired with onDispose, so every onScreenActive call is matched by onScreenInactive when the
    // screen leaves composition. Permissions are checked before the screen is marked active.
    DisposableEffect(Unit) {
        startRideViewModel.checkPermissions(context)
        startRideViewModel.onScreenActive(context)

        onDispose {
            startRideViewModel.onScreenInactive()

        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                actions = { /* TOP RIGHT*/
                    // only show the icon if there is a location and fare.
                    if (lastLocation != null && fare != null) {
                        // Only shown when both a last location and a fare are known.
                        IconButton(onClick = { startRideViewModel.onTripEstimateClicked() }) {
                            Icon(
                                // TODO: Change this to receipt
                                imageVector = Icons.Default.Settings,
                                contentDescription = null
                            )
                        }
                    }

                }
            )
        },
    ) { padding ->
        val rideService by startRideViewModel.selectedRideService.collectAsState(initial = null)
        val currentFare by startRideViewModel.selectedFare.collectAsState(initial = null)
        val shouldShowGoOnlineButton by startRideViewModel.shouldShowGoOnlineButton.collectAsState(initial = false)
        val shouldDisableAds by SubscriptionRepository.getInstance().shouldDisableAdsFlow.collectAsState()

        // Only the top inset from the Scaffold is applied. fillMaxHeight gives the weighted Spacer
        // below room to take the leftover height.
        Column(modifier = Modifier
            .padding(top = padding.calculateTopPadding()).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
            RideServiceSegmentedControl(startRideViewModel)
            FareSelector(this, startRideViewModel)

            // With no ride service, the weighted Spacer fills the gap so the button row still sits
            // low in the column.
            if (rideService == null) {
                Spacer(modifier = Modifier.weight(1f))
            } else {
                // Choose Manage Fares Text Button or Fare Details Text Button depending on whether this is a custom ride service.
                if (rideService?.isCustom == true) {
                    // TODO: add translations for manage fares
                    TextButton(modifier = Modifier.padding(horizontal = 16.dp),
                        onClick = { startRideViewModel.onManageCustomFaresClicked(context) }) {
                        Text(text = "Manage Fares")
                    }

                } else {
                    // Disabled until a fare is selected, because the details route is built from
                    // the selected fare.
                    TextButton(modifier = Modifier.padding(horizontal = 16.dp),
                        enabled = currentFare != null,
                        onClick = { startRideViewModel.onShowFareDetailsClicked() }) {
                        Text(text = stringResource(R.string.fare_details))
                    }

                }
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(bottom = 4.dp)
            ) {
                // The go-online button shares the row with the start button, which takes the
                // remaining width through weight(1f).
                if (shouldShowGoOnlineButton) {
                    OutlinedButton(
                        // TODO: Translate this
                        onClick = { startRideViewModel.goOnline() },
                        modifier = Modifier.padding(start = 16.dp)) {
                        Text(text = "Ready for Fares")
                    }
                }
                // Disabled while no fare is selected. The click passes the context to the
                // ViewModel, which answers through the view effects above, for example
                // StartRideService.
                Button(
                    enabled = currentFare != null,
                    onClick = {
                        startRideViewModel.startRideButtonClicked(context)
                    },
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .weight(1f)
                ) {
                    Text(
                        text = stringResource(id = R.string.start_the_ride),
                        style = TextStyle(fontSize = 32.sp),

                        )
                }
            }

            // Compared with != true, so a null value shows the banner just as false does.
            if (shouldDisableAds != true) {
                BannerAd("ca-app-pub-0000000000000000/0000000000")
            }
        }
    }

}

/**
 * Asks once per composition for the notification permission on Android 13 (Tiramisu) and later,
 * and logs whether it was granted or denied as an analytics event. On earlier versions nothing is
 * launched.
 */
@Composable
fun NotificationPermissionRequest() {
    val context = LocalContext.current
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            FirebaseAnalytics.getInstance(context).logEvent("notification_permission_granted", null)
        } else {
            FirebaseAnalytics.getInstance(context).logEvent("notification_permission_denied", null)
        }
    }

    // Launching from a LaunchedEffect rather than directly in composition makes the request fire
    // once instead of on every recomposition.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
