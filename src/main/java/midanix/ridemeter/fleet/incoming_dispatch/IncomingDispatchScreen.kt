/*
 * Renders the incoming-dispatch screen: a full-screen map with the route polyline and a pickup
 * pin, a card along the bottom edge describing the dispatch, and a dialog for choosing a
 * navigation app. All displayed state comes from flows on IncomingDispatchViewModel, which the
 * composables collect as state, and every tap is passed back to that view model as a method call.
 * The card measures its own height and hands it to the view model, which feeds it back so the
 * map's bottom padding keeps the camera's focus above the card. Helper functions turn the
 * dispatch's raw meter counts and seconds strings into the short labels shown in the card.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import android.icu.util.LocaleData
import android.icu.util.ULocale
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Hail
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material.icons.filled.TripOrigin
import androidx.compose.material.icons.outlined.DriveEta
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberMarkerState
import midanix.ridemeter.R
import midanix.ridemeter.dispatch.IncomingDispatchViewModel
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.models.toLatLng
import midanix.ridemeter.preferences.NavigationApp

@Composable
fun IncomingDispatchScreen(viewModel: IncomingDispatchViewModel) {
    // The flow is collected with an initial null, so until it emits, neither the pickup pin nor
    // the dispatch card is drawn.
    val currentDispatch = viewModel.currentDispatch.collectAsState(initial = null).value
    val cameraUpdate: CameraUpdate? = viewModel.cameraPosition.collectAsState().value
    val cameraPositionState = remember { CameraPositionState() }

    val point = currentDispatch?.dispatch_location
    val isSystemInDarkTheme = isSystemInDarkTheme()
    val pathPoints = viewModel.latLngPolylineList.collectAsState().value
    val bottomSheetHeight = viewModel.bottomSheetHeight.collectAsState().value
    // LaunchedEffect is keyed on the update, so each new CameraUpdate from the view model runs
    // exactly one move, and an equal update does not restart it. A failing move is recorded with
    // Crashlytics instead of escaping the effect.
    if (cameraUpdate != null) {
        LaunchedEffect(cameraUpdate) {
            runCatching { cameraPositionState.move(update = cameraUpdate) }
                .onFailure {
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.recordException(it)
                }
        }
    }
    Box(
        contentAlignment = Alignment.TopStart,
        modifier =
        Modifier
            .fillMaxSize()
            .fillMaxHeight(),
    ) {
        // Only the dark theme loads a custom style from the raw resource; null leaves the map in
        // its default style.
        val mapStyleOptions =
            if (isSystemInDarkTheme) {
                MapStyleOptions.loadRawResourceStyle(LocalContext.current, R.raw.night_google_maps)
            } else {
                null
            }
        // bottomSheetHeight is in pixels, reported by the card's onGloballyPositioned callback
        // through setBottomSheetHeight. It is converted to dp, and 16 dp is added to match the
        // card's outer padding. For example, a 600 px card at density 2.0 gives 300 dp + 16 dp =
        // 316 dp of bottom padding.
        GoogleMap(
            cameraPositionState = cameraPositionState,
            properties =
            MapProperties(
                isMyLocationEnabled = true,
                mapStyleOptions = mapStyleOptions,
            ),
            contentPadding = PaddingValues(bottom = pxToDp(bottomSheetHeight) + 16.dp)
        ) {
            // The route is drawn only once the view model has a non-null list of points.
            pathPoints?.let { points ->
                Polyline(
                    points = points,
                    color = Color.Blue,
                )
            }
            // rememberMarkerState uses the given position only as the initial value, so the pin
            // keeps its first position while this marker stays in composition. checkNotNull throws
            // IllegalStateException if toLatLng returns null.
            point?.let {
                MarkerComposable(
                    state = rememberMarkerState(position = checkNotNull(point.dispatch_location.toLatLng()))
                ) { markerContent(isSystemInDarkTheme) }
            }
        }
        // The card is inside the Box, so its BoxScope alignment places it over the bottom of the
        // map.
        if (currentDispatch != null) {
            DispatchBottomSheet(currentDispatch, viewModel)
        }

        // The dialog's visibility, selection and switch state all live in the view model.
        // askNavigationAppToUse reads as false until its flow first emits.
        val showNavigationDialog = viewModel.showNavigationDialog.collectAsState().value
        val selectedNavigationApp = viewModel.selectedNavigationApp.collectAsState().value
        val askWhichNavigationAppToUse = viewModel.askNavigationAppToUse.collectAsState(false).value
        NavigationDialog(
            showNavigationDialog,
            selectedNavigationApp,
            askWhichNavigationAppToUse,
            { viewModel.onAskWhichNavigationAppToUseChanged(it) },
            { viewModel.onNavigationOptionClicked(it) },
            { viewModel.confirmNavigation() },
            { viewModel.dismissNavigationDialog() },
        )
    }
}

/**
 * Uses the current screen density, so 48 px at density 3.0 becomes 16 dp.
 */
@Composable
fun pxToDp(px: Int): Dp {
    return with(LocalDensity.current) { px.toDp() }
}

@Composable
fun BoxScope.DispatchBottomSheet(dispatch: Dispatch, viewModel: IncomingDispatchViewModel) {
    // Expiry overrides the dispatch status for the heading, the progress bar colour and the action
    // buttons.
    val isDispatchExpired = viewModel.isDispatchExpired.collectAsState().value
    val profile = viewModel.dispatchProfile.collectAsState(null).value
    val dispatchStatus = dispatch.dispatch_status
    val isExpired = viewModel.isDispatchExpired.collectAsState().value

    // smallSystem decides kilometres (true) versus miles (false). SI and any unlisted system give
    // kilometres, while US and UK give miles. Below Android P the locale is not consulted and
    // miles are used.
    val smallSystem = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        when (LocaleData.getMeasurementSystem(ULocale.getDefault())) {
            LocaleData.MeasurementSystem.SI -> true
            LocaleData.MeasurementSystem.US -> false
            LocaleData.MeasurementSystem.UK -> false
            else -> true
        }
    } else {
        false
    }

    // The height is reported on every layout, so the map padding follows changes in the card's
    // content, such as the sender line appearing once the profile loads.
    Card(
        modifier =
        Modifier
            .align(Alignment.BottomCenter)
            .padding(16.dp)
            .onGloballyPositioned { viewModel.setBottomSheetHeight(it.size.height) },
        colors =
        CardDefaults.cardColors().copy(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    ) {
        Icon(Icons.Outlined.DriveEta, contentDescription = null, modifier = Modifier
            .padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 16.dp)
            .align(Alignment.CenterHorizontally))
        // An expired dispatch always reads "Missed Dispatch". Otherwise the status picks the
        // heading, and any status not listed, such as DISPATCHING or PICKING_UP, reads "Incoming
        // Dispatch".
        Text(
            if (!isDispatchExpired) {
                when (dispatchStatus) {
                    DispatchStatus.ACCEPTED_DISPATCH -> "Accepted Dispatch"
                    DispatchStatus.CANCELLED -> "Missed Dispatch"
                    DispatchStatus.COMPLETE -> "Completed Dispatch"
                    else -> "Incoming Dispatch"
                }
            } else {
                "Missed Dispatch"
            },
            modifier = Modifier
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
                .align(Alignment.CenterHorizontally),
            style = MaterialTheme.typography.headlineSmall,
        )
        // The bar appears only while the dispatch is dispatching or after it is cancelled, and it
        // switches to the error colour once expired. Progress is collected with an initial 0f, so
        // the bar starts empty until the view model emits.
        if (dispatchStatus == DispatchStatus.DISPATCHING || dispatch.dispatch_status == DispatchStatus.CANCELLED) {
            val color = if (isDispatchExpired) {
                MaterialTheme.colorScheme.error
            } else {
                ProgressIndicatorDefaults.linearColor
            }
            val progress = viewModel.dispatchProgress.collectAsState(initial = 0f).value
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                color = color,
            )
        }


        // The sender line waits for the profile, and it falls back to the email when full_name is
        // null.
        if (profile != null) {
            Text(
                "Dispatch from ${
                    (profile.full_name)
                        ?: profile.email
                }",
                modifier = Modifier
                    .padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 24.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Unit choice from the locale check above is passed down, so pickup and drop-off distances
        // share one system.
        DispatchPickUpInfoRow(dispatch = dispatch, isMetric = smallSystem)
        
        // A completed dispatch shows no action row at all.
        if (dispatchStatus != DispatchStatus.COMPLETE) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // An expired dispatch gets a single full-width button. Otherwise Navigate is
                // always shown, followed by a weighted primary action that depends on the status.
                if (isDispatchExpired) {
                    OutlinedButton(onClick = { viewModel.viewMissedDispatch() }, modifier = Modifier.weight(1f)) { Text("View Missed Dispatch") }
                } else {
                    OutlinedButton(onClick = { viewModel.onNavigateClicked() }) { Text("Navigate") }
                    // DISPATCHING offers Accept, and ACCEPTED_DISPATCH or PICKING_UP offer
                    // Complete. Other statuses, such as a cancelled dispatch that has not yet
                    // expired, leave only Navigate.
                    when (dispatchStatus) {
                        DispatchStatus.DISPATCHING -> Button(onClick = { viewModel.onAcceptClicked() }, modifier = Modifier.weight(1f).padding(start = 8.dp)) { Text("Accept Dispatch") }
                        DispatchStatus.ACCEPTED_DISPATCH, DispatchStatus.PICKING_UP -> Button(onClick = { viewModel.onCompleteClick() }, modifier = Modifier.weight(1f).padding(start = 8.dp)) { Text("Complete") }
                        else -> {}
                    }
                }
            }
        }
    }
}

/**
 * The dialog is stateless: the caller owns its visibility, the selected app and the switch value.
 * Every interaction is reported back through the callbacks.
 */
@Composable
fun NavigationDialog(
    showDialog: Boolean,
    selectedOption: NavigationApp?,
    askWhichNavigationAppToUse: Boolean,
    onAskWhichNavigationAppToUseChanged: (Boolean) -> Unit,
    onNavigationOptionClicked: (NavigationApp) -> Unit,
    confirmNavigation: () -> Unit,
    dismissNavigationDialog: () -> Unit,
) {
    // This list fixes both which apps are offered and their order in the dialog.
    val navigationApps =
        listOf(
            NavigationApp.METER,
            NavigationApp.GOOGLE_MAPS,
            NavigationApp.WAZE,
        )
    if (showDialog) {
        // onDismissRequest does nothing, so back presses and outside taps do not hide the dialog.
        // It disappears only when the caller passes showDialog as false.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(onClick = confirmNavigation) {
                    Text("Confirm")
                }
            },
            dismissButton = {
                Button(onClick = dismissNavigationDialog) {
                    Text("Cancel")
                }
            },
            title = { Text("Choose Navigation App", style = MaterialTheme.typography.headlineSmall) },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    for (navigationApp in navigationApps) {
                        // Tapping the row and tapping its radio button report the same option. The
                        // checked radio is derived from selectedOption, so nothing appears checked
                        // while that is null.
                        ListItem(
                            headlineContent = {
                                when (navigationApp) {
                                    NavigationApp.METER -> {
                                        Row {
                                            Text(
                                                "Ridemeter",
                                                style = MaterialTheme.typography.bodyMedium,
                                            )
                                        }
                                        
                                    }

                                    NavigationApp.GOOGLE_MAPS -> {
                                        Text(
                                            "Google Maps",
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }

                                    NavigationApp.WAZE -> {
                                        Text(
                                            "Waze",
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }
                                }
                            },
                            modifier =
                                Modifier.clickable {
                                    onNavigationOptionClicked(navigationApp)
                                },
                            leadingContent = {
                                when (navigationApp) {
                                    // Color.Unspecified keeps the drawable's own colours instead
                                    // of tinting it with the content colour.
                                    NavigationApp.METER -> {
                                        Icon(
                                            painter = painterResource(R.drawable.meter_icon),
                                            contentDescription = "MeterIcon",
                                            tint = Color.Unspecified,
                                        )
                                    }

                                    NavigationApp.GOOGLE_MAPS -> {
                                        Image(
                                            painter = painterResource(R.drawable.google_map_marker_icon),
                                            contentDescription = "Google Maps Marker Icon",
                                        )
                                    }

                                    NavigationApp.WAZE -> {
                                        Image(
                                            painter = painterResource(R.drawable.waze_icon),
                                            contentDescription = "Waze Icon",
                                        )
                                    }
                                }
                            },
                            trailingContent = {
                                RadioButton(
                                    selected = selectedOption == navigationApp,
                                    onClick = { onNavigationOptionClicked(navigationApp) },
                                )
                            },
                        )
                    }
                    // The switch only mirrors askWhichNavigationAppToUse and forwards each toggle.
                    // Its value is not tied to the radio selection above.
                    ListItem(
                        headlineContent = {
                            Text(
                                "Ask each time",
                            )
                        },
                        trailingContent = {
                            Switch(checked = askWhichNavigationAppToUse, onCheckedChange = { onAskWhichNavigationAppToUseChanged(it) })
                        },
                    )
                }
            },
            properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true),
        )
    }
}

/**
 * Renders the pickup row and, when the dispatch has a destination, a drop-off row below it. Both
 * rows share one colour set and one modifier.
 */
@Composable
fun DispatchPickUpInfoRow(modifier: Modifier = Modifier, dispatch: Dispatch, isMetric: Boolean, backgroundColor: Color? = null) {
    // A missing duration defaults to "0s", which the converter shows as "0 min".
    val pickupDuration = dispatch.duration ?: "0s"

    val pickupDurationText = convertDurationStringToMinutes(pickupDuration)
    val listItemColors = ListItemDefaults.colors()
    // remember has no keys, so these colours, including the backgroundColor choice, are fixed at
    // first composition for this call site.
    val defaultListItemColors = remember {
        ListItemColors(
            containerColor = backgroundColor ?: listItemColors.containerColor,
            headlineColor = listItemColors.headlineColor,
            leadingIconColor = listItemColors.leadingIconColor,
            overlineColor = listItemColors.overlineColor,
            supportingTextColor = listItemColors.supportingTextColor,
            trailingIconColor = listItemColors.trailingIconColor,
            disabledHeadlineColor = listItemColors.disabledHeadlineColor,
            disabledLeadingIconColor = listItemColors.disabledLeadingIconColor,
            disabledTrailingIconColor = listItemColors.disabledTrailingIconColor,
        )
    }
    // The headline is left empty when distance_meters is null, while the pickup address is still
    // shown.
    ListItem(
        headlineContent = {
            dispatch.distance_meters?.let {
                Text("Pickup • $pickupDurationText • ${formatDistance( it,isMetric)}", style = MaterialTheme.typography.bodyLarge)

            }
        },
        supportingContent = {
            Text(dispatch.dispatch_location.address, style = MaterialTheme.typography.bodyLarge)
        },
        leadingContent = {
            Icon(Icons.Default.TripOrigin, contentDescription = null)
        },
        colors = defaultListItemColors,
        modifier = modifier,
    )
    // The drop-off row exists only when a destination is present. Inside it, return@ListItem
    // leaves the headline empty if either the distance or the duration is missing.
    dispatch.dispatch_destination?.let {
        ListItem(
            headlineContent = {
                val distanceMeters = dispatch.destination_distance_meters
                val duration = dispatch.destination_dispatch_duration
                if (distanceMeters == null || duration == null) {
                    return@ListItem
                }
                val durationText = convertDurationStringToMinutes(duration)

                val distanceText = formatDistance(distanceMeters, isMetric)

                Text("Drop-off • $durationText • $distanceText", style = MaterialTheme.typography.bodyLarge)
            },
            supportingContent = {
                Text(it.address, style = MaterialTheme.typography.bodyLarge)
            },
            leadingContent = {
                Icon(Icons.Default.PinDrop, contentDescription = null)
            },
            colors = defaultListItemColors,
            modifier = modifier,
        )
    }
}

/**
 * Expects a number followed by one unit character, as in "754s". dropLast(1) gives "754", and 754
 * / 60 = 12.57, truncated to 12, gives "12 min". Anything under 60 seconds shows "0 min". Text
 * that is not numeric once the last character is dropped, including an empty string, throws
 * NumberFormatException.
 */
fun convertDurationStringToMinutes(durationStr: String): String {
    val seconds = durationStr.dropLast(1).toDouble()
    val minutes = (seconds / 60).toInt()
    return "$minutes min"
}

fun formatDistance(
    meters: Int,
    isMetric: Boolean,
): String {
    // For example, 2500 m shows as "2.5 km" in metric, or as 2500 / 1609.34 ≈ 1.553, giving "1.6
    // miles". String.format uses the default locale, so the decimal separator may be a comma.
    return if (isMetric) {
        val kilometers = meters / 1000.0
        String.format("%.1f km", kilometers)
    } else {
        val miles = meters / 1609.34
        String.format("%.1f miles", miles)
    }
}

/**
 * The dispatch pin: a Hail glyph on a map pin, tinted against the theme.
 */
@Composable
private fun markerContent(isDarkTheme: Boolean) {
    // The pin takes the theme's contrast colour, and the glyph below uses the opposite colour so
    // it stays visible on the pin.
    val color = if (isDarkTheme) Color.White else Color.Black
    Image(painterResource(R.drawable.g_map_pin), "pin", Modifier.shadow(8.dp), colorFilter = ColorFilter.tint(color))
    // Modifier order matters here. size 42 dp comes first and padding 9 dp second, so the round
    // background and the glyph fill the inner 24 dp. RoundedCornerShape(50) means 50 percent
    // corners, which makes a circle.
    Icon(
        Icons.Outlined.Hail, null,
        Modifier.size(42.dp).padding(9.dp).background(color, RoundedCornerShape(50)),
        tint = if (isDarkTheme) Color.Black else Color.White,
    )
}
