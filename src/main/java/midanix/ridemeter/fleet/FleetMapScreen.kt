/*
 * Shows a fleet's users as markers on a Google map beside a list of those users, and lets the user
 * pick someone to dispatch to a chosen location. FleetMapScreen collects the view model's flows
 * and passes plain values and callbacks to MapViewWithBottomSheet. In landscape,
 * MapViewWithBottomSheet puts the map and the list side by side; in portrait, the list sits in a
 * bottom sheet over the map. The map draws a marker for each user with a realtime status, using an
 * initials bitmap until a round profile photo replaces it in a shared icon map. A dispatch
 * location switches the list into a dispatch-candidate mode without the sharing actions, and a
 * confirmation dialog then calls confirmDispatch.
 */
package midanix.ridemeter.fleet

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Message
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetValue
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.Coil
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.transform.CircleCropTransformation
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.material.search.SearchBar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberMarkerState
import midanix.ridemeter.R
import midanix.ridemeter.compose.ComposeUtil
import midanix.ridemeter.fleet.contact_card.ContactCardScreen
import midanix.ridemeter.fleet.incoming_dispatch.pxToDp
import midanix.ridemeter.models.DispatchLocation
import midanix.ridemeter.models.Profile
import midanix.ridemeter.models.toLatLng

/**
 * Fills markersState with one marker icon per user that has a realtime status, keyed by profile
 * id. The map's marker loop reads the same map and draws only users whose id is present. Each user
 * first gets an initials bitmap. If the profile has a photo URL, a coroutine loads the photo
 * circle-cropped at the same pixel size and overwrites the entry. The caller passes a
 * mutableStateMapOf, so that write recomposes the map with the photo icon.
 */
@Composable
fun LoadProfileImagesAndUpdateMarkers(
    fleetUsers: List<Profile>?,
    markersState: MutableMap<String, BitmapDescriptor>,
    context: Context,
) {
    // Obtain an ImageLoader instance
    val imageLoader: ImageLoader = Coil.imageLoader(context = LocalContext.current)

    // Users without a realtime status are skipped, matching the users the map loop below can
    // place.
    fleetUsers
        ?.filter { it.driver_realtime_status != null }
        ?.forEach { profile: Profile ->
            key(profile.id) {
                // The surrounding key(profile.id) ties the LaunchedEffect to the user rather than
                // to list position. Reordering the list does not restart or mix up photo loads,
                // and a user dropping out of the list cancels their load.
                val imageUrl: String? = profile.profile_photo_url
                // A null or empty full name falls back to the email for initials. For example,
                // "sam lee" gives "sl", while an email with no spaces gives only its first
                // character.
                val name = profile.full_name?.takeIf { it.isNotEmpty() } ?: profile.email
                val avatarSize = 40.dp
                // The 40 dp avatar in pixels at the current density, for example 120 px at density
                // 3. The same value sizes the initials bitmap and the photo request, so both icons
                // come out the same size.
                val avatarSizePx = with(LocalDensity.current) {
                    avatarSize.toPx()
                }.toInt()

                // The colours are inverted surface colours, the same pair AvatarCircle uses for
                // its text fallback.
                val backgroundColor = MaterialTheme.colorScheme.onSurface
                val textColor = MaterialTheme.colorScheme.surface
                // The initials icon is written only when no entry exists, so a later recomposition
                // never overwrites a photo that has already loaded. It also means a changed name
                // keeps its first initials.
                if (!markersState.containsKey(profile.id)) {
                    markersState[profile.id] = createMarkerBitmap(
                        initials = getFirstTwoLetters(name),
                        backgroundColor = backgroundColor,
                        textColor = textColor,
                        size = avatarSizePx)
                }

                // Add additional effect to handle async image loading if URL is present
                LaunchedEffect(imageUrl) {
                    // Without a URL the initials icon stays. A changed URL restarts this effect
                    // and loads the new photo.
                    imageUrl ?: return@LaunchedEffect
                    // The circle crop gives the photo icon the same round shape as the initials
                    // disc.
                    val request = ImageRequest.Builder(context)
                        .data(imageUrl)
                        .allowHardware(false) // Important for converting to Bitmap
                        .transformations(CircleCropTransformation())
                        .size(avatarSizePx)
                        .build()
                    // execute suspends until the load finishes and reports failure as an
                    // ErrorResult rather than throwing, so a failed load simply leaves the
                    // initials icon in place.
                    val result = imageLoader.execute(request)
                    if (result is SuccessResult) {
                        val bitmap = (result.drawable as BitmapDrawable).bitmap
                        markersState[profile.id] = BitmapDescriptorFactory.fromBitmap(bitmap)

                    }
                }
            }
        }
}


/**
 * Lays out the whole screen from caller-supplied state. It applies camera moves and shows the
 * dispatch confirmation dialog. Then, by orientation, it either splits the width between the map
 * and a side panel, or shows the map under a bottom sheet. The side panel and the sheet each hold
 * a contact card when a driver is selected, and the user list otherwise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapViewWithBottomSheet(
    fleetUsers: List<Profile>?,
    cameraPosition: CameraUpdate?,
    isSharingWithFleet: Boolean,
    dispatchLocation: DispatchLocation?,
    showingConfirmDispatchDialog: Boolean,
    selectedDriverValue: Profile?,
    dispatchUserSelected: Profile?,
    isLoading: Boolean,
    isPremiumFleet: Boolean,
    userRows: List<UserRow2>,
    manageFleetClicked: () -> Unit,
    startSharingWithFleet: () -> Unit,
    stopSharingWithFleet: () -> Unit,
    onSearchClicked: () -> Unit,
    selectedDriver: (Profile) -> Unit,
    dismissSelectedDriver: () -> Unit,
    onDispatchUserSelection: (Profile) -> Unit,
    closeConfirmDispatchDialog: () -> Unit,
    confirmDispatch: () -> Unit,
    navigateToDispatchHistoryScreen: () -> Unit,
    onCloseDispatchLocation: () -> Unit,
    onMapLoaded: () -> Unit,
    onSendTextToSpeechMessage: (String) -> Unit,
) {
    // Remembered once and handed to the map in either layout; the deprecated no-argument
    // constructor is the reason for the suppression.
    @Suppress("DEPRECATION")
    val cameraPositionState: CameraPositionState = remember { CameraPositionState() }
    cameraPosition?.let {
        // Keyed on the update object, so each new CameraUpdate from the caller moves the camera
        // once, and recomposing with the same update does not move it again. Any Throwable from
        // move is recorded in Crashlytics and swallowed, so a failed camera move does not crash
        // the screen.
        LaunchedEffect(it) {
            try {
                cameraPositionState.move(it)
            } catch (t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        }
    }

    if (showingConfirmDispatchDialog) {
        // Showing the dialog requires both a selected dispatch user and a dispatch location with
        // an address. checkNotNull throws IllegalStateException if either is null while the flag
        // is set. The name here falls back to email only when full_name is null.
        val name = checkNotNull(dispatchUserSelected).full_name ?: dispatchUserSelected.email
        val address = checkNotNull(dispatchLocation?.address)
        // While isLoading, the confirm slot shows a 24 dp spinner and the cancel button is
        // removed. That way neither button can be pressed again until loading ends.
        AlertDialog(
            onDismissRequest = closeConfirmDispatchDialog,
            confirmButton = {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp)
                    )
                } else {
                    TextButton(onClick = confirmDispatch) {
                        Text(stringResource(R.string.dispatch))
                    }
                }

            },
            dismissButton = {
                if (!isLoading) {
                    TextButton(onClick = closeConfirmDispatchDialog) {
                        Text(stringResource(android.R.string.cancel))
                    }
                }

            },
            title = { Text(stringResource(R.string.confirm_dispatch)) },
            text = {
                Text(
                    stringResource(
                        R.string.confirm_dispatch_body,
                        name,
                        address
                    )
                )
            }
        )
    }

    // Detect if the orientation is landscape
    if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Map takes half of the screen
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart
            ) {
                // The map gets empty content padding here because in landscape nothing overlaps
                // it.
                GoogleMap(
                    cameraPositionState = cameraPositionState,
                    dispatchLocation = dispatchLocation,
                    fleetUsers = fleetUsers,
                    onCloseDispatchLocation = onCloseDispatchLocation,
                    onSearchClicked = onSearchClicked,
                    onMapLoaded = onMapLoaded,
                    contentPadding = PaddingValues(),
                )

            }
            // A selected driver's contact card takes the right half instead of the list. Its
            // dispatch button calls onSearchClicked, the same callback as the map's search bar.
            if (selectedDriverValue != null) {
                ContactCardScreen(
                    user = selectedDriverValue,
                    onDispatchClicked = onSearchClicked,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                )
            } else {
                // List takes the other half
                SheetContent(
                    location = dispatchLocation,
                    list = userRows,
                    manageFleetClicked = manageFleetClicked,
                    navigateToDispatchHistoryScreen = navigateToDispatchHistoryScreen,
                    isPremiumFleet = isPremiumFleet,
                    onUserSelected = selectedDriver,
                    onDispatchUserSelection = onDispatchUserSelection,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    isSharingWithFleet = isSharingWithFleet,
                    stopSharingWithFleet = stopSharingWithFleet,
                    startSharingWithFleet = startSharingWithFleet,
                    onSendTextToSpeechMessage = onSendTextToSpeechMessage,
                )
            }

        }
    } else {
        // Portrait with a driver selected: the sheet opens expanded and may be hidden. Hiding it
        // calls dismissSelectedDriver, and returning true lets the sheet finish hiding. Without a
        // selection the hidden state is skipped, so the list can only collapse to its peek height.
        // The two branches remember separate states, so each new selection starts from a freshly
        // expanded sheet.
        val sheetState = if (selectedDriverValue != null) {
            rememberStandardBottomSheetState(
                initialValue = SheetValue.Expanded,
                confirmValueChange = {
                    if (it == SheetValue.Hidden) {
                        dismissSelectedDriver()
                    }
                    true
                },
                skipHiddenState = false,
            )

        } else {
            rememberStandardBottomSheetState(
                skipHiddenState = true,
            )
        }
        // Holds the last measured height of the sheet content in pixels. It is written by
        // onGloballyPositioned below and read to pad the map.
        val padding = remember {
            mutableIntStateOf(0)
        }
        val scaffoldState = rememberBottomSheetScaffoldState(
            bottomSheetState = sheetState,
        )
        // The peek height equals the 100 dp map padding used when the sheet is not expanded. The
        // map's padded area therefore ends where the collapsed sheet begins.
        val peekHeight = 100.dp
        BottomSheetScaffold(
            sheetContent = {

                Box(modifier = Modifier.onGloballyPositioned { padding.intValue = it.size.height },
                    contentAlignment = Alignment.TopStart) {
                    if (selectedDriverValue != null) {
                        ContactCardScreen(
                            user = selectedDriverValue,
                            onDispatchClicked = onSearchClicked,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        SheetContent(
                            location = dispatchLocation,
                            list = userRows,
                            manageFleetClicked = manageFleetClicked,
                            navigateToDispatchHistoryScreen = navigateToDispatchHistoryScreen,
                            isPremiumFleet = isPremiumFleet,
                            onUserSelected = selectedDriver,
                            onDispatchUserSelection = onDispatchUserSelection,
                            modifier = Modifier.fillMaxWidth(),
                            isSharingWithFleet = isSharingWithFleet,
                            startSharingWithFleet = startSharingWithFleet,
                            stopSharingWithFleet = stopSharingWithFleet,
                            onSendTextToSpeechMessage = onSendTextToSpeechMessage,
                        )
                    }
                }
            },
            scaffoldState = scaffoldState,
            sheetPeekHeight = peekHeight,
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart) {
                // The map's bottom padding has two cases. When expanded, it is the measured sheet
                // height converted by pxToDp plus 42 dp. Otherwise it is the 100 dp peek height.
                // The padding keeps the map's centre and controls above the sheet.
                val paddingHeight = if (sheetState.currentValue == SheetValue.Expanded) {
                    pxToDp(padding.intValue) + 42.dp
                } else {
                    100.dp
                }
                GoogleMap(
                    cameraPositionState = cameraPositionState,
                    dispatchLocation = dispatchLocation,
                    fleetUsers = fleetUsers,
                    onCloseDispatchLocation = onCloseDispatchLocation,
                    onSearchClicked = onSearchClicked,
                    onMapLoaded = onMapLoaded,
                    contentPadding = PaddingValues(bottom = paddingHeight),
                )
            }
        }
    }
}

/**
 * Renders an optional action row above a scrolling list of user rows. The action row holds the
 * sharing toggle, history, voice message and fleet settings. The message icon opens a dialog whose
 * text goes to onSendTextToSpeechMessage. Each row is built by sheetUserRowItem, and a tap passes
 * the row's user to onUserSelected.
 */
@SuppressLint("MissingPermission", "FlowOperatorInvokedInComposition")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SheetContent(
    list: List<UserRow2>?,
    manageFleetClicked: () -> Unit,
    onUserSelected: (Profile) -> Unit,
    navigateToDispatchHistoryScreen: () -> Unit,
    shouldShowActions: Boolean,
    modifier: Modifier,
    isSharingWithFleet: Boolean,
    stopSharingWithFleet: () -> Unit,
    startSharingWithFleet: () -> Unit,
    onSendTextToSpeechMessage: (String) -> Unit,
) {
    // Tracks whether the voice-message dialog is open. The message icon sets it; sending or
    // dismissing the dialog clears it.
    val openTextDialog = remember {
        mutableStateOf(false)
    }
    if (openTextDialog.value) {
        // Remembered inside the if, so the typed text is dropped whenever the dialog closes and
        // each opening starts with an empty field.
        val text = remember {
            mutableStateOf(TextFieldValue())
        }
        // Send passes the field's current text to the callback and then closes the dialog.
        AlertDialog(
            confirmButton = {
                Button(onClick = {
                    onSendTextToSpeechMessage(text.value.text)
                    openTextDialog.value = false
                }) {
                    Text(text = stringResource(R.string.send_voice))
                }
            },
            title = {
                Text(text = stringResource(R.string.send_voice_title))
            },
            text = {
                TextField(
                    value = text.value,
                    onValueChange = {
                        text.value = it
                    },
                    label = {
                        Text(text = stringResource(R.string.send_voice_hint))
                    }
                )
            },
            onDismissRequest = {
                openTextDialog.value = false
            }
        )
    }
    // The height is bounded between 100 and 360 dp. The column is never shorter than the sheet's
    // peek height, and a long list scrolls inside the LazyColumn instead of growing past 360 dp.
    Column(
        modifier = modifier
            .heightIn(min = 100.dp, max = 360.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The private overload sets this to true only when no dispatch location is set, so the
        // actions are hidden while choosing a user to dispatch.
        if (shouldShowActions) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The first button toggles between stopping and starting sharing according to
                // isSharingWithFleet. Stop uses a theme attribute colour read through
                // ComposeUtil.getColor; start uses the primary colour. Both are drawn at 80%
                // alpha.
                if (isSharingWithFleet) {
                    val errorContainer = ComposeUtil.getColor(R.attr.colorOnErrorContainer).copy(alpha = 0.8f)
                    Button(
                        onClick = stopSharingWithFleet,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = errorContainer)
                        ) {
                            Text(stringResource(R.string.stop_sharing))
                        }
                } else {
                    Button(
                        onClick = startSharingWithFleet,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f))
                        ) {
                            Text(stringResource(R.string.start_sharing))
                        }
                }
                // The spacer takes the leftover width, which pushes the icon buttons to the end of
                // the row.
                Spacer(modifier = Modifier.weight(1f))
                IconButton(onClick = navigateToDispatchHistoryScreen) {
                    Icon(imageVector = Icons.Rounded.DateRange, contentDescription = null)
                }
                // The voice-message icon appears only while sharing with the fleet.
                if (isSharingWithFleet) {
                    IconButton(onClick = {
                        openTextDialog.value = true
                    }) {
                        Icon(imageVector = Icons.AutoMirrored.Rounded.Message, contentDescription = null)
                    }
                }
                IconButton(onClick = manageFleetClicked) {
                    Icon(imageVector = Icons.Rounded.Settings, contentDescription = null)
                }
            }
        }
        // The empty-state text shows for a null or empty list; the LazyColumn below then has zero
        // items.
        if (list.isNullOrEmpty()) {
            Text(
                text = stringResource(R.string.no_available_users),
                modifier = Modifier.padding(16.dp)
            )
        }
        LazyColumn {
            // A null list gives a count of 0, so the row builder, which indexes the list with !!,
            // is never called for it.
            items(
                count = list?.size ?: 0,
                itemContent = list.sheetUserRowItem(
                    onUserSelected = onUserSelected,
                )
            )
        }
    }
}

/**
 * Draws the map with the my-location layer, a night style in dark theme, one marker per located
 * fleet user and a marker at the dispatch location. An overlay centred at the top shows a close
 * button when a dispatch location is set, and a search bar otherwise.
 */
@Composable
private fun GoogleMap(
    cameraPositionState: CameraPositionState,
    dispatchLocation: DispatchLocation?,
    fleetUsers: List<Profile>?,
    onCloseDispatchLocation: () -> Unit,
    onSearchClicked: () -> Unit,
    onMapLoaded: () -> Unit,
    contentPadding: PaddingValues,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // Dark theme loads the night style from a raw resource; otherwise the style is null,
        // leaving the map's default look.
        val mapProperties = MapProperties(
            isMyLocationEnabled = true,
            mapStyleOptions = if (isSystemInDarkTheme()) {
                MapStyleOptions.loadRawResourceStyle(
                    LocalContext.current,
                    R.raw.night_google_maps
                )
            } else {
                null
            }
        )


        com.google.maps.android.compose.GoogleMap(
            cameraPositionState = cameraPositionState,
            properties = mapProperties,
            onMapLoaded = onMapLoaded,
            contentPadding = contentPadding,
        ) {
            // The icon map is remembered inside the map content. It survives recompositions of the
            // map and starts empty if that content leaves composition.
            val markersState = remember { mutableStateMapOf<String, BitmapDescriptor>() }
            val context = LocalContext.current
            LoadProfileImagesAndUpdateMarkers(fleetUsers, markersState, context)
            if (dispatchLocation != null) {
                // checkNotNull requires the dispatch location to convert to a LatLng. The marker
                // state is remembered per position, so a new dispatch location gets a new marker
                // state.
                val dispatchLatLng = checkNotNull(dispatchLocation.dispatch_location.toLatLng())
                val dispatchIcon =
                    BitmapDescriptorFactory.fromResource(R.drawable.ic_baseline_person_pin_circle_24)
                Marker(
                    state = remember(dispatchLatLng) { MarkerState(position = dispatchLatLng) },
                    icon = dispatchIcon,
                )

            }
            // Users without a realtime status are skipped, and a user gets a marker only once
            // markersState holds an icon for their id. The loader called above adds an initials
            // icon for each such user.
            fleetUsers?.forEach { profile: Profile ->
                val coordinates = profile.driver_realtime_status ?: return@forEach
                if (markersState.containsKey(profile.id)) {
                    val currentLocation =
                        LatLng(coordinates.latitude, coordinates.longitude)
                    val icon = markersState[profile.id]

                    val options = MarkerState(position = currentLocation)
                    Marker(
                        state = options,
                        icon = icon,
                    )
                }
            }
        }
        // With a dispatch location set, a close button on a translucent circle calls
        // onCloseDispatchLocation.
        if (dispatchLocation != null) {
            IconButton(
                onClick = onCloseDispatchLocation,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(8.dp)
                    .background(
                        MaterialTheme.colorScheme.background.copy(alpha = 0.8f),
                        CircleShape
                    )
            ) {
                Icon(imageVector = Icons.Default.Close, contentDescription = "Close")
            }

        } else {
            // The search bar is a view-based SearchBar, 80% opaque and inset 80 dp on each side.
            AndroidView(
                factory = { context ->
                    SearchBar(context)
                        .apply {
                            alpha = 0.8f
                            hint = context.getString(R.string.dispatch_location_search)
                            // The whole bar acts as a button: a tap calls onSearchClicked rather
                            // than taking typed input.
                            setOnClickListener {
                                onSearchClicked()
                            }
                        }
                },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 80.dp, vertical = 8.dp)
                    .fillMaxWidth(),
            )

        }


    }
}

/**
 * Collects every view model flow as Compose state and wires view model methods into
 * MapViewWithBottomSheet as plain lambdas. The layout layer never holds the view model itself.
 */
@Composable
fun FleetMapScreen(viewModel: FleetMapViewModel) {
    val fleetUsers by viewModel.fleetUsers.collectAsState()
    val cameraPosition by viewModel.cameraPosition.collectAsState()
    // This flag and the two row lists are collected with explicit starting values (false and empty
    // lists), which are used until their flows emit.
    val isSharingWithFleet by viewModel.isSharingWithFleet.collectAsState(false)
    val dispatchPlace by viewModel.dispatchPlace.collectAsState()
    val showingConfirmDispatchDialog by viewModel.showingConfirmDispatchDialogue.collectAsState()
    val dispatchValue = dispatchPlace
    val selectedDriverValue by viewModel.selectedDriver.collectAsState()
    val showingConfirmDispatchDialogValue = showingConfirmDispatchDialog
    val dispatcher by viewModel.dispatchUserSelected.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val allUserRows by viewModel.allUserRows.collectAsState(emptyList())
    val dispatchedLocationUserRows by viewModel.dispatchLocationUserRows.collectAsState(emptyList())
    val isPremiumFleet by viewModel.isPremiumFleet.collectAsState()

    // The list shows the dispatch-location rows when a dispatch place is set and all rows
    // otherwise. The same dispatch value also switches the sheet into dispatch-selection mode.
    MapViewWithBottomSheet(
        fleetUsers = fleetUsers,
        cameraPosition = cameraPosition,
        isSharingWithFleet = isSharingWithFleet,
        dispatchLocation = dispatchValue,
        showingConfirmDispatchDialog = showingConfirmDispatchDialogValue,
        selectedDriverValue = selectedDriverValue,
        dispatchUserSelected = dispatcher,
        isLoading = isLoading,
        isPremiumFleet = isPremiumFleet,
        userRows = if (dispatchValue != null) dispatchedLocationUserRows else allUserRows,
        manageFleetClicked = {
            viewModel.manageFleet()
        },
        startSharingWithFleet = {
            viewModel.startSharingWithFleet()
        },
        stopSharingWithFleet = {
            viewModel.stopSharingWithFleet()
        },
        onSearchClicked = {
            viewModel.onSearchClicked()
        },
        selectedDriver = { user -> viewModel.onUserSelected(user) },
        dismissSelectedDriver = {
            viewModel.dismissSelectedDriver()
        },
        onDispatchUserSelection = { user ->
            viewModel.onDispatchUserSelected(user)
        },
        closeConfirmDispatchDialog = {
            viewModel.closeConfirmDispatchDialog()
        },
        confirmDispatch = {
            viewModel.confirmDispatch()
        },
        navigateToDispatchHistoryScreen = {
            viewModel.navigateToDispatchHistory()
        },
        onCloseDispatchLocation = {
            viewModel.cancelDispatchLocation()
        },
        onMapLoaded = {
            viewModel.onMapLoaded()
        },
        onSendTextToSpeechMessage = { message ->
            viewModel.onSendTextToSpeechMessage(message)
        }
    )
}


/**
 * Draws a round avatar: the profile photo when a URL is given, otherwise the name's first two
 * initials on a filled circle. A small badge marks the user as online.
 */
@Composable
fun AvatarCircle(
    name: String,
    profileImageUrl: String? = null,
    isOnline: Boolean = false,
    modifier: Modifier = Modifier.size(40.dp)
) {
    val displayText = getFirstTwoLetters(name)
    BadgedBox(
        modifier = modifier,
        badge = {
            if (isOnline) {
                // A 16 dp badge inset 6 dp from the top and end. The list rows pass "has a
                // realtime status" as isOnline.
                Badge(
                    modifier = Modifier
                        .size(16.dp)
                        .padding(top = 6.dp, end = 6.dp),
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            }
        }
    ) {
        if (profileImageUrl != null) {
            // Whether the text fallback is used depends only on whether a URL is given, not on
            // whether the photo actually loads.
            val painter = rememberAsyncImagePainter(
                model = ImageRequest.Builder(context = LocalContext.current)
                    .data(data = profileImageUrl)
                    .build(),
                contentScale = ContentScale.FillHeight // Fill the avatar area
            )

            // Display the profile image if a URL is present
            Image(
                painter = painter,
                contentDescription = "Profile Image",
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            // Display a text avatar with the first two letters
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        color =
                            MaterialTheme.colorScheme.onSurface,
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The 20 sp initials suit the default 40 dp size; a larger modifier does not scale
                // them.
                Text(
                    text = displayText,
                    color = MaterialTheme.colorScheme.surface,
                    fontSize = 20.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Paints the initials centred in a filled circle on a size-by-size ARGB bitmap and wraps it as a
 * map marker icon. size is in pixels and must be positive for Bitmap.createBitmap.
 */
fun createMarkerBitmap(
    initials: String,
    backgroundColor: Color,
    textColor: Color,
    size: Int,
): BitmapDescriptor {
    // Create a Bitmap and Canvas
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)

    // Define the center and radius of the circle
    val radius: Float = size / 2.0f

    // Draw the circle background
    val circlePaint = Paint().apply {
        color = backgroundColor.toArgb()
    }
    // The radius also serves as the centre's x and y, so the disc touches all four edges of the
    // square bitmap.
    canvas.drawCircle(radius, radius, radius, circlePaint)

    // Draw the text at the center
    val textPaint = Paint().apply {
        color = textColor.toArgb()
        // The text size is half the icon, for example 60 px letters on a 120 px icon.
        textSize = radius
        textAlign = Paint.Align.CENTER
    }

    // ascent is negative, so subtracting the average of descent and ascent drops the baseline
    // below the centre and centres the glyphs vertically. For example, size 120 with ascent -56
    // and descent 15 gives 60 - (-41 / 2) = 80.5. canvas.height / 2 is integer division, so a 121
    // px icon uses 60.
    canvas.drawText(
        initials,
        canvas.width / 2.0f,
        (canvas.height / 2) - ((textPaint.descent() + textPaint.ascent()) / 2),
        textPaint
    )

    // Convert the Bitmap to a BitmapDescriptor and return
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

/**
 * Chooses between the two list modes of the public overload. Which mode applies depends only on
 * whether a dispatch location is set.
 */
@Composable
private fun SheetContent(
    location: DispatchLocation?,
    list: List<UserRow2>,
    manageFleetClicked: () -> Unit,
    onUserSelected: (Profile) -> Unit,
    navigateToDispatchHistoryScreen: () -> Unit,
    isPremiumFleet: Boolean,
    onDispatchUserSelection: (Profile) -> Unit,
    modifier: Modifier,
    isSharingWithFleet: Boolean,
    stopSharingWithFleet: () -> Unit,
    startSharingWithFleet: () -> Unit,
    onSendTextToSpeechMessage: (String) -> Unit,
) {
    if (location == null) {
        // Fleet mode sorts with sortedUserRows and shows the actions. Names compare in plain
        // String order, which is case-sensitive, so "Zed" sorts before "bob".
        SheetContent(
            list = list.sortedWith { o, o2 -> o.sortedUserRows(otherUserRow = o2) },
            manageFleetClicked = manageFleetClicked,
            onUserSelected = onUserSelected,
            navigateToDispatchHistoryScreen = navigateToDispatchHistoryScreen,
            shouldShowActions = true,
            modifier = modifier,
            isSharingWithFleet = isSharingWithFleet,
            stopSharingWithFleet = stopSharingWithFleet,
            startSharingWithFleet = startSharingWithFleet,
            onSendTextToSpeechMessage = onSendTextToSpeechMessage,
        )
    } else {
        // Dispatch mode keeps the caller's order and hides the actions. Taps go to
        // onDispatchUserSelection instead of onUserSelected.
        SheetContent(
            list = list,
            manageFleetClicked = manageFleetClicked,
            onUserSelected = onDispatchUserSelection,
            navigateToDispatchHistoryScreen = navigateToDispatchHistoryScreen,
            shouldShowActions = false,
            modifier,
            isSharingWithFleet = isSharingWithFleet,
            stopSharingWithFleet = stopSharingWithFleet,
            startSharingWithFleet = startSharingWithFleet,
            onSendTextToSpeechMessage = onSendTextToSpeechMessage,
        )
    }

}

/**
 * Takes the first character of the first two space-separated words. Empty pieces from repeated
 * spaces are dropped, so "ab  cd ef" gives "ac", and an empty string gives an empty result.
 */
fun getFirstTwoLetters(str: String): String {
    return str.split(' ')
        .mapNotNull { it.firstOrNull()?.toString() }
        .take(2)
        .joinToString("")
}

/**
 * Users whose location is known come first, then by name.
 */
private fun UserRow2.sortedUserRows(otherUserRow: UserRow2): Int =
    compareValuesBy(this, otherUserRow, { it.user.driver_realtime_status == null }, { it.user.full_name ?: it.user.email })

/**
 * One row of the sheet: the user's avatar, name and where they are; a tap hands the user on.
 */
private fun List<UserRow2>?.sheetUserRowItem(onUserSelected: (Profile) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val row = this@sheetUserRowItem!![index]
    val name = row.user.full_name ?: row.user.email
    ListItem(
        headlineContent = { Text(name) },
        supportingContent = { Text(row.subtitle) },
        leadingContent = { AvatarCircle(name, row.user.profile_photo_url, row.user.driver_realtime_status != null) },
        modifier = Modifier.clickable { onUserSelected(row.user) }
    )
}
