/*
 * Draws the riding bottom sheet entirely from one RidingSheetUiState. Every visible part, dialog
 * and callback target is decided by that state, and the composable keeps no ride data of its own.
 * Clicks flow out in two ways. Some go through the parameter lambdas. Others are lambdas carried
 * inside the state, such as dialogs, buttons and option items that bring their own handlers. Two
 * onSizeChanged hooks report heights in dp back to the caller: one for the header block and one
 * for the whole sheet content. The caller can use these to size the sheet.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.BannerAd
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState
import midanix.ridemeter.screens.base.uistate.component.optionitem.OptionItemFromState
import midanix.ridemeter.screens.base.uistate.component.optionitem.OptionItemType
import midanix.ridemeter.screens.base.uistate.component.stopslist.StopsListFromState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonFromState
import midanix.ridemeter.screens.base.uistate.resolve
import midanix.ridemeter.screens.riding.RidingOptionDialog
import midanix.ridemeter.screens.settings.dialogs.AddStopDialog
import midanix.ridemeter.screens.settings.dialogs.NavigationSettingsDialog
import midanix.ridemeter.screens.settings.dialogs.SetGPSAccuracyDialog
import midanix.ridemeter.screens.settings.dialogs.SurgeDialog
import midanix.ridemeter.screens.settings.dialogs.WaitTimeFeeDialog

/**
 * The bottom sheet of the riding screen, shared by the meter, estimate and scheduled modes: a header
 * (stop count, title and subtitle, navigation buttons), time and distance, wait time, option rows and
 * the call-to-action buttons, plus the dialogs the state asks for. Heights are reported in dp, the
 * header's for the peek height while navigating and the whole sheet's otherwise.
 */
@Composable
fun RidingSheet(
    uiState: RidingSheetUiState,
    onBottomSheetHeightChanged: (Int) -> Unit,
    onHeaderHeightChanged: (Int) -> Unit,
    onStopCircleClicked: () -> Unit,
    onStartNavigationClicked: () -> Unit,
    onNavCameraModeToggleClicked: () -> Unit,
    onNavigationOptionConfirmed: (NavigationApp) -> Unit,
    onOptionItemClicked: (OptionItemType) -> Unit,
    onOptionItemLongPressed: (OptionItemType) -> Unit,
    dismissRidingOptionDialog: () -> Unit,
    onWaitTimeConfirmed: () -> Unit,
) {
    // Density converts the pixel sizes from onSizeChanged into dp before they are reported.
    val density = LocalDensity.current

    // At most one option dialog shows at a time. A null value, or any value not listed, shows
    // none.
    when (uiState.ridingOptionDialog) {
        RidingOptionDialog.START_WAIT_TIME -> WaitTimeFeeDialog(
            currencyCode = uiState.fareCurrencyCode,
            onDismiss = dismissRidingOptionDialog,
            onConfirm = onWaitTimeConfirmed,
        )
        // GPS accuracy and surge dialogs only get a dismiss callback. Any change they make is not
        // passed back through this sheet.
        RidingOptionDialog.GPS_ACCURACY -> SetGPSAccuracyDialog(onDismissRequest = dismissRidingOptionDialog)
        RidingOptionDialog.SURGE -> SurgeDialog(onDismiss = dismissRidingOptionDialog)
        // The same dialog serves two cases. Here it is a plain settings dialog, while NAVIGATE
        // below adds a title and action buttons and reports the chosen app.
        RidingOptionDialog.NAVIGATION_SETTINGS -> NavigationSettingsDialog(onDismiss = dismissRidingOptionDialog)
        RidingOptionDialog.NAVIGATE -> NavigationSettingsDialog(
            onDismiss = dismissRidingOptionDialog,
            title = stringResource(R.string.navigate),
            showActions = true,
            onAppSelected = onNavigationOptionConfirmed,
        )
        else -> {}
    }
    // The add-stop dialog is driven by a state object whose callbacks live in the object itself,
    // not in this function's parameters.
    uiState.addStopDialog?.let { dialog ->
        AddStopDialog(
            placeHistory = dialog.savedPlaces,
            onDismiss = dialog.onDismiss,
            onPlaceHistoryItemClicked = dialog.onSavedPlaceClicked,
            onSearchNewPlaceClicked = dialog.onSearchNewPlaceClicked,
            onAddCurrentLocationClicked = dialog.onAddCurrentLocationClicked,
        )
    }
    // Both dismissing and the Close button call the same onClose.
    uiState.stopsDialog?.let { dialog ->
        AlertDialog(
            onDismissRequest = dialog.onClose,
            title = { Text(stringResource(R.string.stops)) },
            text = { StopsListFromState(dialog.listState) },
            confirmButton = { TextButton(onClick = dialog.onClose) { Text(stringResource(R.string.close)) } },
        )
    }
    // The estimate dialog shows whenever its state is present, alongside any other dialog.
    uiState.estimateRideDialog?.let { EstimateRideDialogContent(it) }

    // Because the size hook comes after verticalScroll and navigationBarsPadding, it reports the
    // full content height rather than the visible part, and it leaves out the bar inset. For
    // example, 840 px at density 2.625 is reported as 320. toInt drops any fraction.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .onSizeChanged { with(density) { onBottomSheetHeightChanged(it.height.toDp().value.toInt()) } }
            .testTag("riding_sheet"),
    ) {
        // Header: what stays visible while navigating
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { with(density) { onHeaderHeightChanged(it.height.toDp().value.toInt()) } },
        ) {
            // The overlay line sits at the top of the header in the error colour, so it stays
            // visible while navigating.
            uiState.overlayText?.let {
                Text(
                    text = it.resolve(),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // With showTopContent false, the whole stop-circle, title and button row is dropped,
            // and the header shrinks to the overlay and text buttons.
            if (uiState.showTopContent) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Stop count in a circle; an empty route with editable stops shows "+"
                    OutlinedCard(
                        modifier = Modifier.size(40.dp).clickable(onClick = onStopCircleClicked).testTag("stop_circle"),
                        shape = CircleShape,
                    ) {
                        // The fixed 40 dp box keeps the circle the same size whether it shows one
                        // digit, two digits or "+".
                        Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                            // The "+" appears whenever stopCircleNumber is null, whatever the
                            // reason. For example, 3 shows "3" and null shows "+".
                            Text(text = uiState.stopCircleNumber?.toString() ?: "+", fontWeight = FontWeight.Bold)
                        }
                    }
                    // The weight lets the text column take whatever width is left after the
                    // circle, the right-hand text and the icon button.
                    Column(modifier = Modifier.weight(1f)) {
                        // The title is limited to one line, so a long title is cut instead of
                        // making the header taller.
                        Text(
                            text = uiState.title.resolve(),
                            modifier = Modifier.testTag("riding_sheet_title"),
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                        // The subtitle is resolved first so that an empty result adds no blank
                        // line to the header height.
                        val subtitle = uiState.subtitle.resolve()
                        if (subtitle.isNotEmpty()) {
                            Text(text = subtitle, style = MaterialTheme.typography.bodyMedium)
                        }
                        // The step details and the scheduled time line appear only when present.
                        // Each one adds to the reported header height.
                        uiState.stepDetails?.let { Text(text = it.resolve(), style = MaterialTheme.typography.bodyMedium) }
                        uiState.formattedScheduledRideTimeWithCost?.let { Text(text = it, style = MaterialTheme.typography.bodySmall) }
                    }
                    // Optional text shown at the right end of the header row.
                    uiState.headerRightText?.let { Text(text = it.resolve(), style = MaterialTheme.typography.titleMedium) }
                    // Before navigation starts, the start button shows. While navigating, the
                    // camera toggle shows only if its flag is set, and otherwise neither button
                    // shows.
                    if (!uiState.isNavigationActive) {
                        IconButton(onClick = onStartNavigationClicked, modifier = Modifier.testTag("start_navigation_button")) {
                            ComposableSingletonsRidingSheetKt.startNavigationButton()
                        }
                    } else if (uiState.isNavCameraModeToggleVisible) {
                        IconButton(onClick = onNavCameraModeToggleClicked, modifier = Modifier.testTag("camera_mode_button")) {
                            ComposableSingletonsRidingSheetKt.cameraModeButton()
                        }
                    }
                }
            }
            // These two text buttons sit inside the header block, so their height counts toward
            // the header height reported above.
            uiState.nextStopTextButton?.let { TextButtonFromState(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp)) }
            uiState.endNavigationTextButton?.let { TextButtonFromState(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp)) }
        }
        // The loading bar and everything below it are outside the header, so they change only the
        // full sheet height.
        if (uiState.isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        }
        // The banner ad appears only when the state asks for it.
        if (uiState.isBannerAdVisible) {
            BannerAd(adUnitId = "ca-app-pub-0000000000000000/0000000000")
        }
        // The divider is always drawn, even when no rows follow it.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

        // Missing time or distance values show as empty text instead of hiding the row.
        if (uiState.isTimeAndDistanceRowVisible) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The test tags sit on the value text, so UI tests read the numbers, not the
                // labels.
                LabeledValue(stringResource(R.string.time), uiState.formattedTime.orEmpty(), "riding_sheet_time")
                LabeledValue(stringResource(R.string.distance), uiState.formattedDistance?.resolve().orEmpty(), "riding_sheet_distance")
            }
        }
        // The wait-time and fee row appears only while waiting. Missing strings show empty.
        if (uiState.isWaiting) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                LabeledValue(stringResource(R.string.wait_time), uiState.formattedWaitTime.orEmpty(), "riding_sheet_wait_time")
                LabeledValue(stringResource(R.string.wait_time_fee), uiState.formattedWaitCost.orEmpty(), "riding_sheet_wait_cost")
            }
        }

        // The options row needs both the flag and at least one item, so an empty list never leaves
        // a blank row.
        if (uiState.showBottomOptions && uiState.optionItems.isNotEmpty()) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // An item's own click handlers take priority. Only when one is null does it fall
                // back to the sheet callback with the item's type. For example, an item with
                // onClick set and onLongClick null runs its own click but reports long presses
                // through onOptionItemLongPressed.
                uiState.optionItems.forEach { item ->
                    OptionItemFromState(
                        item.copy(
                            onClick = item.onClick ?: { onOptionItemClicked(item.type) },
                            onLongClick = item.onLongClick ?: { onOptionItemLongPressed(item.type) },
                        ),
                        Modifier.weight(1f),
                    )
                }
            }
        }

        // The action buttons share the row equally through weight(1f). An empty list drops the
        // row.
        if (uiState.ctaButtons.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                uiState.ctaButtons.forEach { button -> ButtonFromState(button, Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Places a small label above a large value, with the test tag on the value only.
 */
@Composable
private fun LabeledValue(label: String, value: String, tag: String) {
    Column {
        Text(text = label, style = MaterialTheme.typography.labelMedium)
        Text(text = value, modifier = Modifier.testTag(tag), style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * The estimate dialog: ride service and fare pickers, an optional scheduled time, the stops and the
 * estimate button.
 */
@Composable
private fun EstimateRideDialogContent(dialog: EstimateRideDialog) {
    // Every action in this dialog calls a lambda from the dialog state. Nothing is applied locally
    // apart from opening and closing the menus.
    AlertDialog(
        onDismissRequest = dialog.onDismiss,
        title = { Text(stringResource(R.string.estimate_and_plan_trip)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The menu's open state is remembered inside the dialog content, so it starts
                // closed each time the dialog reappears.
                var rideServicesExpanded by remember { mutableStateOf(false) }
                Box {
                    TextButton(onClick = { rideServicesExpanded = true }) {
                        // Until a service is chosen, the button shows the prompt text.
                        Text(dialog.selectedRideService?.displayName ?: stringResource(R.string.select_ride_service))
                        ComposableSingletonsRidingSheetKt.selectRideServiceIcon()
                    }
                    DropdownMenu(expanded = rideServicesExpanded, onDismissRequest = { rideServicesExpanded = false }) {
                        // Choosing an item closes the menu first and then reports the service.
                        dialog.rideServices.forEach { rideService ->
                            DropdownMenuItem(
                                text = { Text(rideService.displayName) },
                                onClick = {
                                    rideServicesExpanded = false
                                    dialog.onSelectRideServiceClicked(rideService)
                                },
                            )
                        }
                    }
                }
                // The fare menu works like the service menu, but its list comes from the selected
                // service.
                var faresExpanded by remember { mutableStateOf(false) }
                Box {
                    TextButton(onClick = { faresExpanded = true }) {
                        Text(dialog.selectedFare?.displayName ?: stringResource(R.string.select_fare_type))
                        ComposableSingletonsRidingSheetKt.selectFareTypeIcon()
                    }
                    DropdownMenu(expanded = faresExpanded, onDismissRequest = { faresExpanded = false }) {
                        // With no service selected, the fare list is empty, so the menu opens with
                        // nothing in it.
                        dialog.selectedRideService?.options.orEmpty().forEach { fare ->
                            DropdownMenuItem(
                                text = { Text(fare.displayName.orEmpty()) },
                                onClick = {
                                    faresExpanded = false
                                    dialog.onSelectFareClicked(fare)
                                },
                            )
                        }
                    }
                }
                // The weight lets the time button take the row width, which leaves room for the
                // clear icon.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = dialog.onScheduledTimeClicked, modifier = Modifier.weight(1f)) {
                        ComposableSingletonsRidingSheetKt.selectScheduledTimeIcon()
                        Text(dialog.scheduledTime ?: stringResource(R.string.select_scheduled_time))
                    }
                    // The clear icon appears only once a scheduled time is set.
                    if (dialog.scheduledTime != null) {
                        IconButton(onClick = dialog.onScheduledTimeCleared) {
                            ComposableSingletonsRidingSheetKt.clearScheduledTimeIcon()
                        }
                    }
                }
                // The stops list appears only when its state is present.
                dialog.stopsListState?.let { StopsListFromState(it) }
                // While loading, the bar shows and the confirm button below is disabled even if
                // the estimate is otherwise allowed, so it cannot be pressed again until loading
                // ends.
                if (dialog.isLoading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            Button(onClick = dialog.onEstimateClicked, enabled = dialog.isEstimateEnabled && !dialog.isLoading) {
                Text(stringResource(R.string.estimate_and_plan_trip))
            }
        },
        dismissButton = {
            IconButton(onClick = dialog.onDismiss) { ComposableSingletonsRidingSheetKt.closeIcon() }
        },
    )
}
