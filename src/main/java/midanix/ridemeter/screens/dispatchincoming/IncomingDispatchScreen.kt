/*
 * Shows an incoming ride dispatch as a map with the pickup marker and route line, under a bottom
 * sheet with the dispatch details and the dismiss, accept or navigate buttons, plus a dialog for
 * picking a navigation app. Data moves one way: IncomingDispatchScreen collects flows from
 * IncomingDispatchViewModel and passes plain values to the stateless composables
 * DispatchBottomSheet, DispatchPickUpInfoRow and NavigationDialog, whose button callbacks call
 * view-model methods. The view model answers with one-off view effects, which the screen handles
 * by calling onClose first and then the private handle extension. Location updates start when the
 * screen enters composition and stop, with the alert sound, vibration and location history, when
 * it leaves. Two plain helpers turn a seconds string into whole minutes and meters into kilometers
 * or miles.
 */
package midanix.ridemeter.screens.dispatchincoming

import android.content.Context
import android.widget.Toast
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.PickingUpScreenRoute
import midanix.ridemeter.common.composable.IncomingDispatchMarkerIcon
import android.Manifest
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DriveEta
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberUpdatedMarkerState
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.util.checkSinglePermission
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.models.toLatLng
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.screens.riding.NavigationDestination

/**
 * Hosts the whole screen for one dispatch id and wires the view model's flows to the map, the
 * sheet and the navigation dialog, with each side effect keyed so that it reruns only when its own
 * input changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IncomingDispatchScreen(navHostController: NavHostController, dispatchId: String, onClose: () -> Unit) {
    // The factory carries the dispatch id into the view model; viewModel() calls the factory only
    // when the current ViewModelStoreOwner has no instance yet, so recompositions reuse the same
    // view model.
    val factory = IncomingDispatchViewModel.Factory(dispatchId = dispatchId)
    val viewModel = viewModel<IncomingDispatchViewModel>(factory = factory)
    // With initial = null, dispatch stays null until the flow's first emission, and the sheet
    // content, marker, fetch and bounds updates that depend on it do nothing until then.
    val dispatch by viewModel.currentDispatchFlow.collectAsState(initial = null)
    val cameraUpdate by viewModel.cameraPosition.collectAsState()
    // The camera state is kept with remember, so it lasts across recompositions but not
    // configuration changes; it is driven only by move() calls from the cameraUpdate effect below.
    val state = remember { CameraPositionState() }
    val darkTheme = isSystemInDarkTheme()
    val location = dispatch?.dispatch_location
    val polylinePoints by viewModel.latLngPolylineList.collectAsState()
    val bottomSheetHeight by viewModel.bottomSheetHeight.collectAsState()
    val isExpired by viewModel.isDispatchExpired.collectAsState()
    val context = LocalContext.current
    // Either fine or coarse permission is enough. The value is recomputed on each recomposition
    // and feeds the map properties, but the DisposableEffect below captures only the value from
    // its first run, so a permission granted later does not start updates from there.
    val hasLocationPermission = context.checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION) || 
        context.checkSinglePermission(Manifest.permission.ACCESS_COARSE_LOCATION)

    val lastLocation by viewModel.lastLocation.collectAsState()
    
    // Initialize location client and start tracking when screen is active
    DisposableEffect(Unit) {
        // Keyed on Unit, this runs once each time the screen enters composition; the client is
        // handed to the view model before startLocationUpdates is called, and updates start only
        // with permission.
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        viewModel.initializeLocationClient(fusedLocationClient)
        if (hasLocationPermission) {
            viewModel.startLocationUpdates()
        }
        
        // onDispose runs when the screen leaves composition, so location updates, the alert sound
        // and vibration, and the cached location history do not outlive the screen.
        onDispose {
            // Clean up when leaving the screen
            viewModel.stopLocationUpdates()
            viewModel.stopSoundAndVibration()
            // Clear cached location history when leaving screen
            viewModel.clearLocationHistory()
        }
    }

    // Keyed on the boolean, not the dispatch, so fetchDispatch runs once when the first dispatch
    // arrives (false to true) instead of on every emission; it reruns only if dispatch goes back
    // to null and then returns.
    LaunchedEffect(key1 = dispatch != null) {
        dispatch?.let {
            viewModel.fetchDispatch(it)
        }
    }

    // Update bounds when location changes
    LaunchedEffect(lastLocation) {
        // Restarted whenever lastLocation changes, so the map bounds follow the device.
        viewModel.updateMapBounds(context)
    }

    // Update bounds when sheet height changes
    LaunchedEffect(bottomSheetHeight) {
        // Zero and negative heights are skipped so that bounds are not fitted to a sheet that has
        // not been measured yet.
        if (bottomSheetHeight > 0) { // Only update if we have a valid height
            viewModel.updateMapBounds(context)
        }
    }

    // Handle dispatch status changes and expiration for sound/vibration
    LaunchedEffect(key1 = isExpired, key2 = dispatch) {
        // The alert plays only while the dispatch is not expired and its status is DISPATCHING;
        // expiry, a null dispatch or any other status stops it. For example, a change from
        // DISPATCHING to ACCEPTED_DISPATCH falls into the else branch and silences the alert.
        if (!isExpired) {
            when (dispatch?.dispatch_status) {
                DispatchStatus.DISPATCHING -> {
                    viewModel.startSoundsAndVibration(context)
                }
                else -> {
                    viewModel.stopSoundAndVibration()
                }
            }
        } else {
            viewModel.stopSoundAndVibration()
        }
    }

    // Collected once for the screen's lifetime. Each effect first closes the screen through
    // onClose and then runs handle, so every effect, BackPressed included, ends this screen.
    LaunchedEffect(Unit) {
        // Collect from the viewModel's events flow
        viewModel.viewEffects.collect { effect ->
            onClose()
            // Pass the context and the controller to the function that processes the effect.
            effect.handle(context, dispatchId, navHostController, dispatch)
        }
    }

    // Also update bounds when dispatch changes
    LaunchedEffect(dispatch) {
        // Fits the bounds again once a dispatch is present, because the marker and pickup
        // coordinates come from it.
        if (dispatch != null) {
            viewModel.updateMapBounds(context)
        }
    }

    // An effect is launched only for a non-null update, and keying on the update moves the camera
    // once per new value. move() jumps without animation, and any throwable is sent to the crash
    // reporter instead of crashing the composition.
    cameraUpdate?.let {
        LaunchedEffect(cameraUpdate) {
            // Silences the static-analysis rule against catching Throwable, which is caught here
            // on purpose.
            @Suppress("TooGenericExceptionCaught")
            try {
                state.move(it)
            } catch (ex: Throwable) {
                SentryCrashReporter.report(ex)
            }
        }
    }

    // A standard, non-modal sheet state; the sheet peeks at 400.dp below and can be dragged up to
    // show the rest of its content.
    val bottomSheetState = rememberBottomSheetScaffoldState(
        bottomSheetState = rememberStandardBottomSheetState(),
    )

    // Collect navigation dialog states
    val showNavigationDialog by viewModel.showNavigationDialog.collectAsState()
    // The selected app and the ask-every-time flag feed NavigationDialog; the flag starts as
    // false, so the switch shows off until the first value arrives.
    val selectedApp by viewModel.selectedNavigationApp.collectAsState()
    val askWhichAppToUse by viewModel.askNavigationAppToUse.collectAsState(initial = false)

    // The sheet has content only once the dispatch is loaded. The scaffold's bottom padding is
    // passed to the map as content padding, so the map controls and camera centring stay clear of
    // the peeking sheet.
    BottomSheetScaffold(
        sheetContent = {
            dispatch?.let {
                DispatchBottomSheet(dispatch = it, viewModel = viewModel)
            }
        },
        scaffoldState = bottomSheetState,
        sheetPeekHeight = 400.dp,
    ) { paddingValues ->
        Box(
            modifier = Modifier.fillMaxSize().fillMaxHeight(),
            contentAlignment = Alignment.TopStart,
        ) {
            // In dark theme the map uses a night style loaded from a raw resource; null keeps the
            // default map style.
            val mapStyleOptions = if (darkTheme) {
                MapStyleOptions.loadRawResourceStyle(LocalContext.current, R.raw.night_google_maps)
            } else {
                null
            }
            // The my-location layer and its button are enabled only with permission, because the
            // Maps SDK throws a SecurityException when the layer is enabled without a location
            // permission.
            GoogleMap(
                cameraPositionState = state,
                properties = MapProperties(
                    isMyLocationEnabled = hasLocationPermission,
                    mapStyleOptions = mapStyleOptions,
                ),
                uiSettings = MapUiSettings(myLocationButtonEnabled = hasLocationPermission),
                contentPadding = PaddingValues(bottom = paddingValues.calculateBottomPadding()),
            ) {
                // The route line is drawn only after the view model has produced a list of points.
                polylinePoints?.let {
                    Polyline(
                        points = it,
                        color = MaterialTheme.colorScheme.primary,
                        width = 12f,
                    )
                }
                // The marker appears only when the dispatch has a location. checkNotNull throws
                // IllegalStateException if toLatLng() yields null, and rememberUpdatedMarkerState
                // moves the marker when the position changes on recomposition.
                location?.let {
                    MarkerComposable(
                        state = rememberUpdatedMarkerState(
                            position = checkNotNull(it.dispatch_location.toLatLng()),
                        ),
                    ) {
                        IncomingDispatchMarkerIcon()
                    }
                }
            }
        }
    }

    // Navigation dialog
    NavigationDialog(
        showDialog = showNavigationDialog,
        app = selectedApp,
        askWhichAppToUse = askWhichAppToUse,
        onAskWhichNavigationAppToUseChanged = { viewModel.onAskWhichNavigationAppToUseChanged(it) },
        onNavigationOptionClicked = { viewModel.onNavigationOptionClicked(it) },
        confirmNavigation = { viewModel.confirmNavigation() },
        dismissNavigationDialog = { viewModel.dismissNavigationDialog() },
    )
}

/**
 * Draws the sheet from top to bottom: the headline, a countdown bar, the sender, the pickup and
 * destination rows, and a row of action buttons. Everything shown depends on the dispatch status
 * and whether it has expired.
 */
@Composable
fun DispatchBottomSheet(dispatch: Dispatch, viewModel: IncomingDispatchViewModel) {
    val context = LocalContext.current
    // Preferences are null until the repository's first emission, so isMetric is false and
    // distances show in miles until then, or when no fare is selected.
    val dsRepository = DataStoreRepository.getInstance()
    val preferences by dsRepository.userPreferencesFlow.collectAsState(initial = null)

    val fare = preferences?.selectedFare
    val isMetric = fare?.metric ?: false

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(16.dp))

        Icon(
            imageVector = Icons.Outlined.DriveEta,
            contentDescription = null,
            modifier = Modifier
                .padding(vertical = 16.dp)
                .align(Alignment.CenterHorizontally),
            tint = MaterialTheme.colorScheme.onSurface,
        )

        val status = dispatch.dispatch_status
        val isExpired by viewModel.isDispatchExpired.collectAsState()

        // Expiry takes precedence over status, so an expired DISPATCHING dispatch reads as missed,
        // just like CANCELLED. Statuses not listed, such as PICKING_UP, give null and fall back to
        // the hard-coded English headline below.
        val headlineId = when {
            isExpired -> R.string.missed_dispatch
            status == DispatchStatus.DISPATCHING -> R.string.incoming_dispatch
            status == DispatchStatus.ACCEPTED_DISPATCH -> R.string.dispatch_accepted
            status == DispatchStatus.CANCELLED -> R.string.missed_dispatch
            status == DispatchStatus.COMPLETE -> R.string.completed_dispatch
            else -> null
        }

        Text(
            text = headlineId?.let { stringResource(it) } ?: "Incoming Dispatch",
            modifier = Modifier
                .padding(bottom = 16.dp)
                .align(Alignment.CenterHorizontally),
            style = MaterialTheme.typography.headlineSmall,
        )

        // The progress bar shows only for DISPATCHING or CANCELLED, and it turns the error colour
        // once the dispatch has expired.
        if (status == DispatchStatus.DISPATCHING || dispatch.dispatch_status == DispatchStatus.CANCELLED) {
            val color = if (isExpired) {
                MaterialTheme.colorScheme.error
            } else {
                ProgressIndicatorDefaults.linearColor
            }
            // The progress is read inside the lambda, so each new value redraws the bar; it starts
            // at 0f before the first emission.
            val progress by viewModel.dispatchProgress.collectAsState(0f)
            LinearProgressIndicator(
                progress = {
                    progress
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                color = color,
            )
        }
        // The sender line appears only after the profile loads, and it uses the email when
        // full_name is null.
        val dispatchProfile by viewModel.dispatchProfile.collectAsState(null)
        dispatchProfile?.let {
            Text(
                text = stringResource(R.string.dispatch_from, it.full_name ?: it.email),
                modifier = Modifier.padding(
                    start = 16.dp,
                    top = 24.dp,
                    end = 16.dp,
                    bottom = 24.dp,
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The sheet passes a no-op callback, so tapping the pickup or destination row does nothing
        // here.
        DispatchPickUpInfoRow(dispatch = dispatch, isMetric = isMetric) {
            // Destination taps are ignored in this sheet
        }

        // A COMPLETE dispatch gets no action row. An expired dispatch gets a single full-width
        // Dismiss. Otherwise Dismiss comes first, followed by Accept for DISPATCHING or Navigate
        // for ACCEPTED_DISPATCH and PICKING_UP; any other status, such as a CANCELLED dispatch
        // that has not expired, shows Dismiss alone.
        if (status != DispatchStatus.COMPLETE) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                when {
                    isExpired -> {
                        // weight(1f) makes the lone button fill the row.
                        OutlinedButton(
                            onClick = { viewModel.onDismissClicked() },
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(text = stringResource(R.string.dismiss_dispatch))
                        }
                    }
                    else -> {
                        // This Dismiss sizes to its text, and the weighted primary button takes
                        // the rest of the row.
                        OutlinedButton(
                            onClick = { viewModel.onDismissClicked() },
                        ) {
                            Text(text = stringResource(R.string.dismiss))
                        }
                        when (status) {
                            DispatchStatus.DISPATCHING -> {
                                Button(
                                    onClick = { viewModel.onAcceptClicked() },
                                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                                ) {
                                    Text(text = stringResource(R.string.accept))
                                }
                            }
                            DispatchStatus.ACCEPTED_DISPATCH, DispatchStatus.PICKING_UP -> {
                                Button(
                                    onClick = { viewModel.onNavigateClicked() },
                                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                                ) {
                                    Text(text = stringResource(R.string.navigate_allcaps))
                                }
                            }
                            else -> Unit
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * Converts pixels to dp with the current screen density, so it must be called from composition.
 * For example, at density 2.0, 300 px gives 150.dp.
 */
@Composable
fun pxToDp(px: Int): Dp = with(LocalDensity.current) { px.toDp() }

/**
 * Shows the pickup item, then the destination item if there is one, then the driver notes if they
 * are not empty. Tapping either item builds a one-stop NavigationDestination and passes it to
 * onClickDestination. A non-null color replaces the surface colour as the list item background.
 */
@Composable
fun DispatchPickUpInfoRow(
    dispatch: Dispatch,
    isMetric: Boolean,
    color: Color? = null,
    onClickDestination: (NavigationDestination) -> Unit,
) {
    // A null duration becomes "0s", which shows as "0 min".
    val duration = convertDurationStringToMinutes(dispatch.duration ?: "0s")
    ListItem(
        colors = ListItemDefaults.colors(
            containerColor = color ?: MaterialTheme.colorScheme.surface,
        ),
        headlineContent = {
            if (dispatch.distance_meters != null) {
                // The pickup headline appears only when distance_meters is present; toInt() drops
                // its fractional part before formatting.
                Text(
                    text = stringResource(
                        R.string.pickup,
                        duration,
                        formatDistance(dispatch.distance_meters!!.toInt(), isMetric),
                    ),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        },
        overlineContent = null,
        supportingContent = {
            Text(
                text = dispatch.dispatch_location.address,
                style = MaterialTheme.typography.bodyLarge,
            )
        },
        leadingContent = {
            Icon(imageVector = Icons.Outlined.LocationOn, contentDescription = null)
        },
        modifier = Modifier.clickable {
            // checkNotNull throws if the pickup has no coordinates, so a tap needs them. Both id
            // and placeID take the place_id.
            val pickUpLocation = checkNotNull(dispatch.dispatch_location.dispatch_location)
            onClickDestination(
                NavigationDestination(
                    listOf(
                        PlaceHistoryItem(
                            id = dispatch.dispatch_location.place_id,
                            name = dispatch.dispatch_location.name,
                            placeID = dispatch.dispatch_location.place_id,

                            formattedAddress = dispatch.dispatch_location.address,
                            coordinate = ApiService.LatLng(
                                pickUpLocation.lat,
                                pickUpLocation.lon,
                            ),
                        ),
                    ),
                ),
            )
        },
    )
    // The destination headline needs both the distance and the duration; if either is null, only
    // the address line shows.
    dispatch.dispatch_destination?.let {
        ListItem(
            colors = ListItemDefaults.colors(
                containerColor = color ?: MaterialTheme.colorScheme.surface,
            ),
            headlineContent = {
                if (dispatch.destination_distance_meters != null && dispatch.destination_dispatch_duration != null) {
                    Text(
                        text = stringResource(
                            R.string.drop_off,
                            convertDurationStringToMinutes(dispatch.destination_dispatch_duration!!),
                            formatDistance(dispatch.destination_distance_meters!!, isMetric),
                        ),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            },
            supportingContent = {
                Text(
                    text = it.address,
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
            leadingContent = {
                Icon(imageVector = Icons.Outlined.Place, contentDescription = null)
            },
            modifier = Modifier.clickable {
                // As with the pickup, a destination without coordinates makes checkNotNull throw
                // on tap.
                val destinationLocation = checkNotNull(it.dispatch_location)
                onClickDestination(
                    NavigationDestination(
                        listOf(
                            PlaceHistoryItem(
                                id = it.place_id,
                                name = it.name,
                                placeID = it.place_id,

                                formattedAddress = it.address,
                                coordinate = ApiService.LatLng(
                                    destinationLocation.lat,
                                    destinationLocation.lon,
                                ),
                            ),
                        ),
                    ),
                )
            },
        )
    }
    
    // Show notes for driver if they exist
    dispatch.notes_for_driver?.let { notes ->
        if (notes.isNotEmpty()) {
            // Notes appear only when the text is not null and not empty.
            Spacer(modifier = Modifier.height(8.dp))
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = stringResource(R.string.notes_for_driver), modifier = Modifier.padding(bottom = 4.dp), style = MaterialTheme.typography.titleMedium)
                Text(text = notes, modifier = Modifier.padding(bottom = 16.dp), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * A stateless dialog: the caller owns whether it shows, which app is selected and the
 * ask-every-time flag, and each interaction is reported through a callback. Callers can pass a
 * different options list, or set showAskToggle to false to hide the switch.
 */
@Composable
fun NavigationDialog(
    showDialog: Boolean,
    app: NavigationApp?,
    askWhichAppToUse: Boolean,
    onAskWhichNavigationAppToUseChanged: (Boolean) -> Unit,
    onNavigationOptionClicked: (NavigationApp) -> Unit,
    confirmNavigation: () -> Unit,
    dismissNavigationDialog: () -> Unit,
    showAskToggle: Boolean = true,
    options: List<NavigationApp> = listOf(
        NavigationApp.METER,
        NavigationApp.GOOGLE_MAPS,
        NavigationApp.WAZE,
    ),
) {
    val colors: ListItemColors = ListItemDefaults.colors(
        containerColor = AlertDialogDefaults.containerColor,
    )

    // Nothing is composed while showDialog is false, so the scroll state starts fresh each time
    // the dialog opens.
    if (showDialog) {
        val scrollState = rememberScrollState()
        val properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        )
        // Navigate calls confirmNavigation and then dismissNavigationDialog, in that order. Back
        // press, a tap outside and Cancel only dismiss.
        AlertDialog(
            onDismissRequest = dismissNavigationDialog,
            confirmButton = {
                FilledTonalButton(
                    onClick = {
                        confirmNavigation()
                        dismissNavigationDialog()
                    },
                    modifier = Modifier.testTag("navigate_button"),
                ) { Text(text = stringResource(R.string.navigate)) }
            },
            dismissButton = {
                TextButton(onClick = dismissNavigationDialog) {
                    Text(text = stringResource(R.string.cancel))
                }
            },
            title = {
                Text(text = stringResource(R.string.navigate_with))
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(scrollState),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // An option is selected when it equals app, so a null app leaves every radio
                    // button unselected.
                    val isSelected: (NavigationApp) -> Boolean = { app == it }
                    options.forEach { option ->
                        var itemModifier = Modifier.clickable {
                            // The row and its radio button both report the same option, so tapping
                            // either one selects it.
                            onNavigationOptionClicked(option)
                        }
                        if (option == NavigationApp.METER) {
                            // Only the in-app row gets a test tag, so tests can find it by that
                            // tag.
                            itemModifier = itemModifier.testTag("in_app_navigation_option")
                        }
                        ListItem(
                            headlineContent = {
                                val label: String = when (option) {
                                    // These whens are expressions without an else branch, so the
                                    // compiler requires a case for every NavigationApp entry;
                                    // adding an entry means adding a label and an icon here.
                                    NavigationApp.METER -> "In App"
                                    NavigationApp.GOOGLE_MAPS -> "Google Maps"
                                    NavigationApp.WAZE -> "Waze"
                                }
                                Text(text = label)
                            },
                            modifier = itemModifier,
                            leadingContent = {
                                val iconRes: Int = when (option) {
                                    NavigationApp.METER -> R.drawable.ic_stat_notify_ubermeter
                                    NavigationApp.GOOGLE_MAPS -> R.drawable.google_maps_logo
                                    NavigationApp.WAZE -> R.drawable.waze
                                }
                                val isMeter = option == NavigationApp.METER
                                val tintFilter = if (isMeter) {
                                    // Only the in-app icon is tinted, with onBackground, so it
                                    // shows in both themes; the other logos keep their own
                                    // colours.
                                    ColorFilter.tint(MaterialTheme.colorScheme.onBackground)
                                } else {
                                    null
                                }
                                Image(
                                    painter = painterResource(id = iconRes),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(56.dp)
                                        .background(
                                            color = MaterialTheme.colorScheme.surfaceVariant,
                                            shape = RoundedCornerShape(8.dp),
                                        )
                                        .padding(8.dp),
                                    colorFilter = tintFilter,
                                )
                            },
                            trailingContent = {
                                RadioButton(
                                    selected = isSelected(option),
                                    onClick = { onNavigationOptionClicked(option) },
                                )
                            },
                            colors = colors,
                        )
                    }

                    // The switch shows askWhichAppToUse and reports changes through the callback;
                    // it holds no state of its own.
                    if (showAskToggle) {
                        ListItem(
                            headlineContent = { Text(text = stringResource(R.string.ask_every_time)) },
                            trailingContent = {
                                Switch(
                                    checked = askWhichAppToUse,
                                    onCheckedChange = { onAskWhichNavigationAppToUseChanged(it) },
                                )
                            },
                            colors = colors,
                        )
                    }
                }
            },
            properties = properties,
        )
    }
}

/**
 * Drops the last character, parses the rest as seconds, divides by 60 and truncates. For example,
 * "754s" gives 754.0 / 60 = 12.57, shown as "12 min", and "59s" gives "0 min". Input whose
 * remaining text is not a number throws NumberFormatException.
 */
fun convertDurationStringToMinutes(durationStr: String): String {
    // Parse the string to a double (assuming the format is always valid and ends with "s")
    val seconds = durationStr.dropLast(1).toDouble()

    // Convert seconds to minutes
    val minutes = seconds / 60

    // Return the result as an integer
    return "${minutes.toInt()} min"
}

/**
 * Converts meters to kilometers or miles with one decimal. For example, 4200 m is "4.2 km" or, at
 * 4200 / 1609.34 = 2.61, "2.6 miles". format() uses the default locale, so the decimal separator
 * can be a comma.
 */
fun formatDistance(meters: Int, isMetric: Boolean): String = if (isMetric) {
    val kilometers = meters / 1000.0
    "%.1f km".format(kilometers)
} else {
    val miles = meters / 1609.34
    "%.1f miles".format(miles)
}

// The screen has already been closed through onClose when an effect arrives here.
private fun IncomingDispatchViewModel.ViewEffects.handle(
    context: Context,
    dispatchId: String,
    navHostController: NavHostController,
    dispatch: Dispatch?,
) {
    // BackPressed needs nothing further because onClose already ran. LaunchNavigation navigates
    // with the effect's own dispatch id, not the dispatchId parameter. The subscription screen is
    // opened for the pro effect, and the network effect shows a short toast of its string
    // resource. The when is exhaustive over the effect types shown.
    when (this) {
        IncomingDispatchViewModel.ViewEffects.BackPressed -> Unit
        is IncomingDispatchViewModel.ViewEffects.LaunchNavigation -> navHostController.navigate(PickingUpScreenRoute(this.dispatch.id))
        IncomingDispatchViewModel.ViewEffects.NavigateToMeterProScreen -> navHostController.navigate(ManageSubscriptionScreenRoute)
        is IncomingDispatchViewModel.ViewEffects.ShowNetworkToast -> Toast.makeText(context, toastStringRes, Toast.LENGTH_SHORT).show()
    }
}
