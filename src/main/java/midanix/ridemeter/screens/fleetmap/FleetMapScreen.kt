/*
 * Renders the fleet map screen: a Google map with markers for fleet members that have a live
 * presence, a dispatch or cancel button and a my-location button, plus a panel that shows either
 * the member list or the selected member's contact card. The panel is a bottom sheet in portrait
 * and a side column in landscape. All displayed data comes from the FleetMapUiState that BaseView
 * hands to the content lambda, and every user action is forwarded to FleetMapViewModel. The camera
 * follows the view model's position until the user pans by gesture, and the my-location button
 * restores that following. The contact card reverse-geocodes the member's location through
 * getAddress on the IO dispatcher.
 */
package midanix.ridemeter.screens.fleetmap

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Address
import android.location.Geocoder
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.ModeNight
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.maps.android.compose.CameraMoveStartedReason
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.rememberUpdatedMarkerState
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.MeterTextField
import midanix.ridemeter.common.util.checkSinglePermission
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.models.toLatLng
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.dispatchincoming.pxToDp

/**
 * Entry composable for the screen. Without the fine location permission it returns before creating
 * the view model, so nothing is composed. The check is evaluated again only when this function
 * recomposes.
 */
@Composable
fun FleetMapScreen(navHostController: NavHostController) {
    val context = LocalContext.current
    if (!context.checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
        // Nothing is shown without the fine location permission
        return
    }

    val viewModel: FleetMapViewModel = viewModel(factory = FleetMapViewModel.Factory())

    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition. It hands the view model a fused location client and a fresh permission check.
    LaunchedEffect(Unit) {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        val hasFineLocationPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        viewModel.onScreenResumedWithLocationPermission(fusedLocationClient, hasFineLocationPermission)
    }

    // BaseView calls the trailing lambda with the current ui state. The second argument of
    // onPlaceSelected is ignored, and only the place reaches the view model.
    BaseView(
        testTag = "fleet_map_screen",
        viewModel = viewModel,
        onPlaceSelected = { place, _ -> viewModel.onPlaceSelected(place) },
        navController = navHostController,
    ) { uiState ->
        MapAndBottomSheet(viewModel, uiState)
        // The broadcast dialog is drawn over the map while the flag is set. Both dismissing and
        // sending go to the view model, which decides when the flag clears.
        if (uiState.isWalkieTalkieDialogVisible) {
            WalkieTalkieDialog(
                onDismiss = { viewModel.onWalkieTalkieDialogDismissed() },
                onSend = { message -> viewModel.onSendTextToSpeechMessage(message) },
            )
        }
    }
}

/**
 * Chooses the layout from the orientation. Landscape puts the map and the panel side by side with
 * equal weights. Portrait uses a BottomSheetScaffold whose sheet holds the same panel content, and
 * the map fills the area behind it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapAndBottomSheet(viewModel: FleetMapViewModel, uiState: FleetMapUiState) {
    val isLandscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    val context = LocalContext.current
    // The cast requires the screen to be hosted in an AppCompatActivity and throws otherwise.
    // rootWindowInsets can be null when the view is not attached, which the null checks below turn
    // into 0.
    val insets = (context as AppCompatActivity).window.decorView.rootWindowInsets
    // Remembered without keys, so the top inset in pixels is read once when this composable enters
    // composition. It is not refreshed while the screen stays shown.
    val insetTop = remember {
        // API 30 and above read only the status bar inset. Older versions use the deprecated
        // systemWindowInsetTop, which is the top inset of all system windows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        } else {
            @Suppress("DEPRECATION")
            insets?.systemWindowInsetTop ?: 0
        }
    }

    if (isLandscape) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                // Landscape gives the map no content padding. The 150.dp value only lifts the
                // dispatch button, to 166.dp above the bottom edge.
                GoogleFleetMap(viewModel, uiState, PaddingValues(0.dp), 150.dp)
            }
            if (uiState.isFleetMemberContactCardVisible && uiState.selectedMember != null) {
                // show driver details tab when a driver is selected
                ContactCardScreen(
                    model = uiState.selectedMember,
                    presence = uiState.selectedMember.presence,
                    onDispatchClicked = { viewModel.onDispatchButtonClicked() },
                    onPhoneClicked = { phone -> viewModel.onContactCardPhoneClicked(phone) },
                    onSmsClicked = { phone -> viewModel.onContactCardSmsClicked(phone) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                )
            } else {
                // show fleet member list when no driver is selected
                ActionBarAndFleetMembersList(
                    viewModel,
                    uiState,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                )
            }
        }
    } else {
        // The two rememberStandardBottomSheetState calls sit in different branches, so each branch
        // keeps its own state. Whenever the contact card appears, its branch is entered anew and
        // the sheet starts Expanded again.
        val sheetState = if (uiState.isFleetMemberContactCardVisible) {
            rememberStandardBottomSheetState(
                initialValue = SheetValue.Expanded,
                confirmValueChange = { newValue ->
                    if (newValue == SheetValue.Hidden) {
                        viewModel.onDismissSelectedDriverClicked()
                    }
                    true
                },
                skipHiddenState = false,
            )
        } else {
            // In list mode the hidden state is skipped, so the sheet can only sit at its peek
            // height or be expanded and cannot be swiped away.
            rememberStandardBottomSheetState(
                skipHiddenState = true,
            )
        }

        // Holds the sheet content's measured height in pixels, written by onGloballyPositioned
        // below. It is used only for the map's bottom padding when the sheet is expanded.
        val sheetContentHeight = remember { mutableIntStateOf(0) }
        // Animates the peek height between 150.dp for the list and 300.dp for the contact card.
        // The same animated value feeds the scaffold, the map padding and the dispatch button
        // offset, so they move together.
        val sheetPeekHeight by animateDpAsState(
            targetValue = if (uiState.isFleetMemberContactCardVisible) 300.dp else 150.dp,
            label = "bottomSheetPeekHeight",
        )

        val scaffoldState = rememberBottomSheetScaffoldState(
            bottomSheetState = sheetState,
        )

        BottomSheetScaffold(
            sheetContent = {
                Box(
                    modifier = Modifier.onGloballyPositioned { coordinates ->
                        sheetContentHeight.intValue = coordinates.size.height
                    },
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (uiState.isFleetMemberContactCardVisible && uiState.selectedMember != null) {
                        // show driver details tab when a driver is selected
                        ContactCardScreen(
                            model = uiState.selectedMember,
                            presence = uiState.selectedMember.presence,
                            onDispatchClicked = { viewModel.onDispatchButtonClicked() },
                            onPhoneClicked = { phone -> viewModel.onContactCardPhoneClicked(phone) },
                            onSmsClicked = { phone -> viewModel.onContactCardSmsClicked(phone) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        // show fleet member list when no driver is selected
                        ActionBarAndFleetMembersList(viewModel, uiState, modifier = Modifier.fillMaxWidth())
                    }
                }
            },
            scaffoldState = scaffoldState,
            sheetPeekHeight = sheetPeekHeight,
            sheetSwipeEnabled = true,
        ) { scaffoldPadding ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                val topPadding = pxToDp(insetTop)
                // currentValue changes only once the sheet settles, so the padding switches after
                // a drag ends rather than following it. Expanded pads by the measured content
                // height plus 42.dp. Otherwise it pads by the peek height minus 5.dp, for example
                // 150.dp gives 145.dp.
                val bottomPadding = if (sheetState.currentValue == SheetValue.Expanded) {
                    pxToDp(sheetContentHeight.intValue) + 42.dp
                } else {
                    sheetPeekHeight - 5.dp
                }
                // The map's content padding keeps the map's centre and controls clear of the
                // status bar and the sheet.
                val mapPadding = PaddingValues(top = topPadding, bottom = bottomPadding)

                GoogleFleetMap(viewModel, uiState, mapPadding, sheetPeekHeight)
            }
        }
    }
}

/**
 * Hosts the map, its markers and the floating buttons. The camera state is remembered without
 * keys, so each time the map enters composition it starts from the default camera until a position
 * arrives from the ui state.
 */
@Composable
private fun GoogleFleetMap(
    viewModel: FleetMapViewModel,
    uiState: FleetMapUiState,
    mapPadding: PaddingValues,
    sheetPeekHeight: Dp = 150.dp,
) {
    val cameraPositionState = remember { CameraPositionState() }
    // Track whether the user has manually panned the camera
    val hasUserPanned = remember { mutableStateOf(false) }

    // Detect user gestures vs. programmatic camera moves
    val cameraStartReason = cameraPositionState.cameraMoveStartedReason
    // The effect restarts only when the move-start reason changes value. It marks the map as
    // user-panned when that reason is a gesture, and any other reason leaves the flag as it was.
    LaunchedEffect(cameraStartReason) {
        if (cameraPositionState.cameraMoveStartedReason == CameraMoveStartedReason.GESTURE) {
            hasUserPanned.value = true
        }
    }

    // Move the camera when the viewmodel position changes, but only if the user hasn't manually panned
    uiState.cameraPosition?.let { pos ->
        LaunchedEffect(pos, hasUserPanned.value) {
            if (!hasUserPanned.value) {
                try {
                    cameraPositionState.move(pos)
                } catch (t: Throwable) {
                    SentryCrashReporter.report(t)
                }
            }
        }
    }

    val context = LocalContext.current
    // Avatar size in whole pixels for the image request. For example, 40.dp at density 2.625 is
    // 105 px.
    val avatarSizePx = with(LocalDensity.current) { 40.dp.toPx() }.toInt()
    Box(contentAlignment = Alignment.TopStart) {
        // A non-null user preference overrides the system theme. Null means follow the system dark
        // setting.
        val isNightMode = uiState.userNightModePreference ?: isSystemInDarkTheme()
        // The my-location layer relies on the permission check in FleetMapScreen, since the Maps
        // SDK throws a SecurityException when it is enabled without location permission. In night
        // mode the raw style resource is loaded again on each recomposition.
        val mapProperties = MapProperties(
            isMyLocationEnabled = true,
            mapStyleOptions = if (isNightMode) MapStyleOptions.loadRawResourceStyle(context, R.raw.night_google_maps) else null,
        )
        // The built-in my-location button is hidden and replaced by the custom button below, which
        // also clears the pan flag.
        val mapUiSettings = MapUiSettings(
            myLocationButtonEnabled = false,
            zoomControlsEnabled = false,
        )
        GoogleMap(
            cameraPositionState = cameraPositionState,
            properties = mapProperties,
            uiSettings = mapUiSettings,
            onMapLoaded = viewModel::onMapLoaded,
            contentPadding = mapPadding,
        ) {
            // A single destination pin, shown only while the ui state carries a marker location.
            uiState.mapMarkerLocation?.let { location ->
                Marker(
                    state = rememberUpdatedMarkerState(location),
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_destination),
                )
            }

            // Only members with a presence get a marker. The filter guarantees that the !! below
            // succeeds.
            uiState.fleetMembers
                .filter { it.presence != null }
                .forEach { member ->
                    val presence = member.presence!!
                    // The request is circle-cropped and sized to the avatar. Hardware bitmaps are
                    // turned off so the result can be drawn into the software bitmap a composable
                    // marker is rendered to.
                    val imageRequest = ImageRequest.Builder(context)
                        .data(member.profilePhotoUrl)
                        .allowHardware(false)
                        .transformations(CircleCropTransformation())
                        .size(avatarSizePx)
                        .build()
                    // The painter starts loading the photo, and its state moves on to Success or
                    // Error when the load finishes.
                    val carImagePainter = rememberAsyncImagePainter(imageRequest)
                    // The marker is recreated whenever the member, their presence or the photo's
                    // load state changes. Without the load state in the key, the marker's rendered
                    // image would keep the fallback after the photo arrives.
                    key(member.id, presence, carImagePainter.state) {
                        MarkerComposable(state = rememberUpdatedMarkerState(presence.fleet_location.toLatLng())) {
                            // A 38 by 48 dp pin. The vector pin fills it, and a 34 dp avatar sits
                            // 2 dp below the pin's top centre.
                            Box(
                                modifier = Modifier
                                    .height(48.dp)
                                    .width(38.dp),
                                contentAlignment = Alignment.TopCenter,
                            ) {
                                // Vector image is available immediately, so is good as a fallback image
                                Image(
                                    painter = painterResource(R.drawable.map_vector),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.FillBounds,
                                )
                                // If the image has finished loading, then show the loaded image.
                                if (carImagePainter.state is AsyncImagePainter.State.Success) {
                                    // Drawn only after a successful load. A surface-coloured
                                    // circle sits behind the cropped photo.
                                    Image(
                                        painter = carImagePainter,
                                        contentDescription = stringResource(R.string.profile_image),
                                        modifier = Modifier
                                            .height(34.dp)
                                            .width(34.dp)
                                            .offset(y = 2.dp)
                                            .background(
                                                MaterialTheme.colorScheme.surface,
                                                CircleShape,
                                            )
                                            .clip(CircleShape),
                                    )
                                } else {
                                    // Used while the photo is loading, has failed, or has no URL.
                                    // With no photo URL passed, AvatarCircle always draws
                                    // initials, and the badge is suppressed.
                                    AvatarCircle(
                                        name = member.displayName ?: "",
                                        isOnline = false,
                                        modifier = Modifier
                                            .height(34.dp)
                                            .width(34.dp)
                                            .offset(y = 2.dp),
                                    )
                                }
                            }
                        }
                    }
                }
        }

        // START shows the dispatch button and CANCEL shows the cancel button. Any other state
        // shows neither.
        when (uiState.dispatchButtonState) {
            DispatchButtonState.START -> {
                // Lifted 16.dp above the sheet's peek height, for example 166.dp in list mode and
                // 316.dp once the contact card's peek has finished animating.
                FloatingActionButton(
                    onClick = { viewModel.onDispatchButtonClicked() },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 16.dp, bottom = sheetPeekHeight + 16.dp),
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = stringResource(R.string.dispatch),
                    )
                }
            }

            DispatchButtonState.CANCEL -> {
                FloatingActionButton(
                    onClick = { viewModel.onCancelDispatchClicked() },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 16.dp, bottom = sheetPeekHeight + 16.dp),
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ) {
                    Icon(
                        Icons.Default.Cancel,
                        contentDescription = stringResource(R.string.cancel),
                    )
                }
            }
        }

        // Clearing the pan flag first reruns the camera effect, so the map follows the view model
        // again even if the position is unchanged.
        FloatingActionButton(
            onClick = {
                hasUserPanned.value = false
                viewModel.onMyLocationButtonClicked()
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ) {
            Icon(
                Icons.Default.MyLocation,
                contentDescription = stringResource(R.string.my_location),
            )
        }
    }
}

/**
 * Shows the selected member's name with an online or offline line, then a reverse-geocoded address
 * once found, then the dispatch, call and SMS chips. A null presence is treated as offline and
 * skips the address lookup.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ContactCardScreen(
    model: FleetUserUiModel,
    presence: SupabaseRealtimeRepository.FleetLocationPresence?,
    onDispatchClicked: () -> Unit,
    onPhoneClicked: (phone: String?) -> Unit,
    onSmsClicked: (phone: String?) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // Only a successful lookup writes this value, so a failed or empty lookup keeps the previous
    // address. It is reset only when the card leaves composition.
    var address by remember { mutableStateOf<String?>(null) }
    val listItemColorsNoContainer = ListItemDefaults.colors(
        containerColor = BottomSheetDefaults.ContainerColor,
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ListItem(
            headlineContent = {
                Text(
                    text = model.displayName,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
            },
            supportingContent = {
                if (presence == null) {
                    Text(
                        text = stringResource(R.string.offline),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                } else {
                    Text(
                        text = stringResource(R.string.online),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            },
            leadingContent =
            {
                AvatarCircle(model.displayName, model.profilePhotoUrl, presence != null)
            },
            colors = listItemColorsNoContainer,
        )

        // The effect restarts when the location value changes and cancels the previous lookup
        // coroutine.
        if (presence != null) {
            // When we have a location, try a reverse geocode lookup to determine the address
            // of that location.
            LaunchedEffect(presence.fleet_location) {
                // A new Geocoder is made for each lookup, using the device's default locale.
                val geocoder = Geocoder(context, Locale.getDefault())
                // Off the main thread, as below API 33 the lookup blocks on the network.
                withContext(Dispatchers.IO) {
                    // On API 33 and above, getAddress returns at once and the listener delivers
                    // the result later. That write therefore happens outside this coroutine and is
                    // not cancelled with it.
                    getAddress(geocoder, presence.fleet_location.lat, presence.fleet_location.lon) { gotAddress ->
                        if (gotAddress != null) {
                            // Joins every address line with commas. For example,
                            // maxAddressLineIndex 1 with lines "1 Main St" and "Springfield" gives
                            // "1 Main St, Springfield". An address with no lines reports -1,
                            // giving an empty range and an empty string.
                            address = (0..gotAddress.maxAddressLineIndex)
                                .map(gotAddress::getAddressLine)
                                .joinToString(", ")
                        }
                    }
                }
            }
            // The address row appears only after a lookup has produced an address.
            address?.let {
                ListItem(
                    headlineContent = {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    },
                    supportingContent = {
                        Text(text = stringResource(R.string.current_location))
                    },
                    leadingContent = {
                        Icon(
                            Icons.Default.LocationOn,
                            contentDescription = stringResource(R.string.location_icon),
                        )
                    },
                    colors = listItemColorsNoContainer,
                )
            }
        }

        // Display the action buttons, dimming the contact ones when there is no phone number.
        val enableContactButtons = !model.phone.isNullOrEmpty()
        // The weighted spacers at both ends centre the chips. The call and SMS chips are only
        // dimmed, not disabled, so their clicks still pass a null or empty phone to the callbacks.
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Spacer(Modifier.weight(1f))
            // Dispatch is always at full opacity, because it does not depend on a phone number.
            AssistChip(
                onClick = { onDispatchClicked() },
                label = {
                    Text(
                        text = stringResource(R.string.dispatch),
                    )
                },
                leadingIcon = {
                    Icon(
                        Icons.AutoMirrored.Outlined.Send,
                        contentDescription = stringResource(R.string.dispatch),
                    )
                },
            )
            // A padding of 4.dp on an empty spacer makes it 8 dp wide, which is the gap between
            // chips.
            Spacer(Modifier.padding(4.dp))
            AssistChip(
                onClick = { onPhoneClicked(model.phone) },
                label = { Text(stringResource(R.string.phone_call)) },
                modifier = if (enableContactButtons) Modifier else Modifier.alpha(0.5f),
                leadingIcon = {
                    Icon(
                        Icons.Default.Call,
                        contentDescription = stringResource(R.string.phone_call),
                    )
                },
            )
            Spacer(Modifier.padding(4.dp))
            AssistChip(
                onClick = { onSmsClicked(model.phone) },
                label = { Text(stringResource(R.string.sms)) },
                modifier = if (enableContactButtons) Modifier else Modifier.alpha(0.5f),
                leadingIcon = {
                    Icon(
                        Icons.AutoMirrored.Default.Message,
                        contentDescription = stringResource(R.string.sms),
                    )
                },
            )
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * The panel content when no contact card is shown: an optional action bar, a notice when there are
 * no members, and a row for each member. The minimum height keeps the sheet from collapsing when
 * the list is short.
 */
@Composable
private fun ActionBarAndFleetMembersList(
    viewModel: FleetMapViewModel,
    uiState: FleetMapUiState,
    modifier: Modifier,
) {
    Column(modifier = modifier.heightIn(min = 100.dp)) {
        if (uiState.isSheetActionBarVisible) {
            SheetActionBar(viewModel, uiState)
        }
        // The notice sits above the LazyColumn, which is still composed and then has no items.
        if (uiState.fleetMembers.isEmpty()) {
            Text(
                text = stringResource(R.string.no_available_users),
                modifier = Modifier.padding(16.dp),
            )
        }
        LazyColumn {
            // Rows are addressed by index with no keys, so each row's identity follows its
            // position in the list.
            items(uiState.fleetMembers.size) { index ->
                val member = uiState.fleetMembers[index]
                FleetMemberRow(member) {
                    viewModel.onUserSelected(it)
                }
            }
        }
    }
}

/**
 * The Online and Offline buttons both call the same toggle handler, and the ui state decides which
 * one is visible. The weighted buttons share the width left over by the icon buttons.
 */
@Composable
private fun SheetActionBar(viewModel: FleetMapViewModel, uiState: FleetMapUiState) {
    Row {
        if (uiState.isOnlineButtonVisible) {
            Button(
                onClick = { viewModel.onOnlineOfflineButtonClicked() },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp)
                    .testTag("online_button"),
            ) {
                Text(stringResource(R.string.online))
            }
        }
        if (uiState.isOfflineButtonVisible) {
            Button(
                onClick = { viewModel.onOnlineOfflineButtonClicked() },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp)
                    .testTag("offline_button"),
                colors = ButtonDefaults.buttonColors().copy(containerColor = MaterialTheme.colorScheme.onSurface),
            ) {
                Text(stringResource(R.string.offline))
            }
        }
        // The history and settings icons are always shown. The broadcast icon depends on the ui
        // state.
        IconButton(
            onClick = { viewModel.onDispatchHistoryClicked() },
        ) {
            Icon(Icons.AutoMirrored.Filled.List, contentDescription = stringResource(R.string.dispatch_history))
        }
        if (uiState.isWalkieTalkieIconVisible) {
            IconButton(
                onClick = { viewModel.onWalkieTalkieClicked() },
            ) {
                Icon(Icons.Default.Radio, contentDescription = stringResource(R.string.broadcast_a_message))
            }
        }
        IconButton(
            onClick = { viewModel.onManageFleetClicked() },
        ) {
            Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.manage_drivers))
        }
    }
}

/**
 * Draws a circular avatar with an online badge. A non-null photo URL is loaded with a person icon
 * as placeholder, and a null URL gives initials on a filled circle. allowHardware is passed
 * through to the image request.
 */
@Composable
fun AvatarCircle(
    name: String,
    photoUrl: String? = null,
    isOnline: Boolean,
    modifier: Modifier = Modifier.size(40.dp),
    allowHardware: Boolean = true,
) {
    // Takes the first character of each space-separated word and keeps at most two, preserving
    // case. For example, "Ana  Maria Lopez" splits into "Ana", "", "Maria", "Lopez". The empty
    // word gives no character, so the result is "AM". An empty name yields an empty string.
    val initials = name
        .split(' ')
        .mapNotNull { word -> word.firstOrNull()?.toString() }
        .take(2)
        .joinToString("")

    BadgedBox(
        modifier = modifier,
        badge = {
            if (isOnline) {
                Badge(
                    modifier = Modifier
                        .size(16.dp)
                        .padding(top = 3.dp, end = 3.dp),
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                )
            }
        },
    ) {
        // Any non-null URL, including an empty one, takes the image path, so initials appear only
        // when the URL is null.
        if (photoUrl != null) {
            val context = LocalContext.current
            val imageRequest = ImageRequest.Builder(context)
                .data(photoUrl)
                .allowHardware(allowHardware)
                .crossfade(true)
                .build()
            AsyncImage(
                model = imageRequest,
                contentDescription = stringResource(R.string.profile_image),
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .clip(CircleShape),
                placeholder = rememberVectorPainter(Icons.Default.Person),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.onSurface, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = initials,
                    color = MaterialTheme.colorScheme.surface,
                    fontSize = 20.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * A list row for one member. Clicks are enabled only for online members, so an offline member
 * cannot be selected here. The trailing icon shows a car for online and a moon for offline.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FleetMemberRow(
    model: FleetUserUiModel,
    onClick: (FleetUserUiModel) -> Unit,
) {
    val listItemColorsNoContainer = ListItemDefaults.colors(
        containerColor = BottomSheetDefaults.ContainerColor,
    )
    ListItem(
        headlineContent = { Text(model.displayName) },
        leadingContent = {
            AvatarCircle(model.displayName, model.profilePhotoUrl, model.isOnline)
        },
        trailingContent = {
            if (model.isOnline) {
                Icon(
                    Icons.Filled.DirectionsCar,
                    contentDescription = stringResource(R.string.online),
                )
            } else {
                Icon(
                    Icons.Filled.ModeNight,
                    contentDescription = stringResource(R.string.offline),
                )
            }
        },
        modifier = Modifier.clickable(enabled = model.isOnline, onClick = { onClick(model) }),
        colors = listItemColorsNoContainer,
    )
}

/**
 * A broadcast dialog with a single text field. Send passes the current text, which may be empty,
 * and then clears the field. The dialog does not close itself, because closing is left to the
 * caller's state.
 */
@Composable
private fun WalkieTalkieDialog(
    onDismiss: () -> Unit,
    onSend: (String) -> Unit,
) {
    // The typed text lives only while the dialog is composed. Because the dialog is composed only
    // while its flag is set, hiding it discards the text.
    var message by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FilledTonalButton(
                onClick = {
                    onSend(message)
                    message = ""
                },
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
                Text("Send")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Dismiss")
            }
        },
        title = {
            Text(stringResource(R.string.broadcast_a_message))
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.enter_message_for_fleet),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
                MeterTextField(
                    value = message,
                    onValueChange = { message = it },
                    label = stringResource(R.string.message_for_fleet),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}

/**
 * Asks for at most one address for the given coordinates and reports the first one, or null,
 * through onGotAddress. It needs a caller off the main thread below API 33, where the call blocks.
 */
private fun getAddress(
    geocoder: Geocoder,
    latitude: Double,
    longitude: Double,
    onGotAddress: (Address?) -> Unit,
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // An empty result list becomes null. On this path the callback runs only when the geocoder
        // delivers a result, since the listener's error method is not overridden.
        geocoder.getFromLocation(latitude, longitude, 1) { addresses: List<Address?> ->
            val address = addresses.firstOrNull()
            onGotAddress(address)
        }
    } else {
        // The blocking overload can throw, for example an IOException when the network lookup
        // fails. Any exception, a null list or an empty list all report null.
        try {
            @Suppress("DEPRECATION")
            val addresses = geocoder.getFromLocation(latitude, longitude, 1)
            val address = addresses?.firstOrNull()
            onGotAddress(address)
        } catch (e: Exception) {
            onGotAddress(null)
        }
    }
}
