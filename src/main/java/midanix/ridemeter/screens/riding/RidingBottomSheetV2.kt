/*
 * Draws the in-ride bottom sheet from a RidingBottomSheetUiState and passes every tap back through
 * caller-supplied lambdas; beyond its scroll position it keeps no state. The dialog chosen by
 * settingDialog is composed before the sheet's column, so at most one settings dialog is on
 * screen, and it stays there for as long as settingDialog keeps that value. The column runs top to
 * bottom: a header with the total cost and optional resume and close buttons, an optional banner
 * ad, the dispatch pick-up row, the time and distance stats, then the fare and option rows.
 * RenderListItem draws each of those rows, and each row's ListItemState decides whether it appears
 * and how it reacts to touch.
 */
package midanix.ridemeter.screens.riding

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.BannerAd
import midanix.ridemeter.screens.dispatchincoming.DispatchPickUpInfoRow
import midanix.ridemeter.screens.settings.dialogs.NavigationSettingsDialog
import midanix.ridemeter.screens.settings.dialogs.SetGPSAccuracyDialog
import midanix.ridemeter.screens.settings.dialogs.SurgeDialog
import midanix.ridemeter.screens.settings.dialogs.WaitTimeFeeDialog

/**
 * Stateless sheet: every visible value comes from uiState, and every interaction only invokes one
 * of the callbacks, so changing what is shown means changing the state passed in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RidingBottomSheetV2(
    uiState: RidingBottomSheetUiState,
    onResumeTrip: () -> Unit,
    onCloseIconTapped: () -> Unit,
    onShowNavigationDialog: (NavigationDestination) -> Unit,
    onWaitTimeClicked: () -> Unit,
    onWaitTimeConfirmed: () -> Unit,
    onGPSAccuracyClicked: () -> Unit,
    onSurgeClicked: () -> Unit,
    onAddFeesClicked: () -> Unit,
    onDismissDialog: () -> Unit,
) {
    // Kept so it can be handed to RenderListItem, where each text value resolves itself against
    // it, and used here for plain resource lookups.
    val context = LocalContext.current
    // Remembered so the scroll position survives recomposition while ride time and cost keep
    // updating.
    val scrollState = rememberScrollState()
    // A single colors object is shared by the stats items and every option row, so they all take
    // the sheet's container colour instead of the default list item surface.
    val listItemColors = ListItemDefaults.colors(containerColor = BottomSheetDefaults.ContainerColor)

    // Only four dialog values produce a dialog here; LOCATION_HISTORY, NAVIGATE, STOP_OPTIONS and
    // NONE compose nothing in this function.
    when (uiState.settingDialog) {
        // Confirming and dismissing go to separate callbacks, so starting the wait-time fee and
        // simply closing the dialog can be handled differently.
        RidingOptionDialog.START_WAIT_TIME -> {
            WaitTimeFeeDialog(
                onDismiss = onDismissDialog,
                onConfirm = onWaitTimeConfirmed,
            )
        }
        RidingOptionDialog.GPS_ACCURACY -> {
            SetGPSAccuracyDialog(
                onDismissRequest = onDismissDialog,
            )
        }
        RidingOptionDialog.SURGE -> {
            SurgeDialog(
                onDismiss = onDismissDialog,
            )
        }
        RidingOptionDialog.NAVIGATION_SETTINGS -> {
            NavigationSettingsDialog(onDismiss = onDismissDialog)
        }
        RidingOptionDialog.LOCATION_HISTORY -> { }
        RidingOptionDialog.NAVIGATE -> { }
        RidingOptionDialog.STOP_OPTIONS -> { }
        RidingOptionDialog.NONE -> { }
    }

    Column(
        modifier = Modifier
            .verticalScroll(scrollState)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: price + Resume Ride + close
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Total cost is limited to one line, so a long value cannot push the buttons beside it
            // onto extra lines.
            Text(
                text = uiState.totalCost,
                maxLines = 1,
                style = MaterialTheme.typography.displayLarge,
            )
            // The resume and close controls are shown independently, so the header can hold the
            // cost alone, either control, or both.
            if (uiState.isResumeRideButtonVisible) {
                FilledTonalButton(
                    onClick = onResumeTrip,
                ) {
                    Text(text = context.getString(R.string.resume_ride))
                }
            }
            if (uiState.isCloseIconVisible) {
                IconButton(
                    onClick = onCloseIconTapped,
                    modifier = Modifier
                        .testTag("end_ride_button")
                        .semantics { testTag = "end_ride_button" },
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = stringResource(id = R.string.end_title),
                        tint = MaterialTheme.colorScheme.onBackground,
                    )
                }
            }
        }

        // Optional banner ad
        if (uiState.isBannerAdVisible) {
            BannerAd(
                adUnitId = "ca-app-pub-0000000000000000/0000000000",
            )
        }

        // Dispatch info row
        uiState.dispatch?.let { dispatch ->
            DispatchPickUpInfoRow(
                dispatch = dispatch,
                isMetric = uiState.isMetric,
                color = BottomSheetDefaults.ContainerColor,
                onClickDestination = { onShowNavigationDialog(it) },
            )
        }

        // Separates the header, ad and dispatch area from the time and distance stats.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
        )

        // Stats section: time + distance
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Elapsed time column
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Headline shows the elapsed ride time, and the trailing column stacks the
                // per-minute rate over its unit label.
                ListItem(
                    headlineContent = {
                        Text(text = uiState.rideTime)
                    },
                    trailingContent = {
                        Column {
                            Text(text = uiState.perMinuteRate, fontSize = 16.sp)
                            Text(
                                text = stringResource(R.string.per_minute),
                                fontSize = 12.sp,
                            )
                        }
                    },
                    colors = listItemColors,
                )
            }

            // Vertical divider between time and distance
            VerticalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
            )

            // Both stat columns take weight 1f, so time and distance split the row width equally
            // on either side of the divider.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ListItem(
                    headlineContent = {
                        Text(text = uiState.rideDistance)
                    },
                    trailingContent = {
                        Column {
                            Text(text = uiState.perDistanceRate, fontSize = 16.sp)
                            // The unit label comes from a resource id held in state, so the state
                            // alone decides which distance unit is named.
                            Text(text = context.getString(uiState.perDistanceLabel), fontSize = 12.sp)
                        }
                    },
                    colors = listItemColors,
                )
            }
        }

        // Separates the stats from the fare and option rows below.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
        )

        // Trip option and fare items
        RenderListItem(
            state = uiState.waitTimeListItem,
            colors = listItemColors,
            context = context,
            onClick = onWaitTimeClicked,
        )
        // Wait time, GPS accuracy and surge rows receive click callbacks that the caller can use
        // to open the matching dialog.
        RenderListItem(
            state = uiState.gpsAccuracyListItem,
            colors = listItemColors,
            context = context,
            onClick = onGPSAccuracyClicked,
        )
        RenderListItem(
            state = uiState.surgeListItem,
            colors = listItemColors,
            context = context,
            onClick = onSurgeClicked,
        )
        // Base fare, distance and time rows get no onClick. If their state still marks them
        // clickable, a tap shows feedback but invokes nothing, because onClick stays null.
        RenderListItem(
            state = uiState.baseFareListItem,
            colors = listItemColors,
            context = context,
        )
        RenderListItem(
            state = uiState.distanceListItem,
            colors = listItemColors,
            context = context,
        )
        RenderListItem(
            state = uiState.timeListItem,
            colors = listItemColors,
            context = context,
        )
        // Fees is the only fare row given a click callback.
        RenderListItem(
            state = uiState.feesListItem,
            colors = listItemColors,
            context = context,
            onClick = onAddFeesClicked,
        )
    }
}

/**
 * Maps one ListItemState onto a Material ListItem. It picks the touch behaviour from the state's
 * flags and fills only the content slots whose state fields are non-null.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RenderListItem(
    state: ListItemState,
    colors: androidx.compose.material3.ListItemColors,
    context: Context,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
) {
    // A hidden row returns before composing anything, so it takes no space in the column.
    if (!state.isVisible) return

    // Example: isClickable true and onLongClickEnabled false gives a plain clickable;
    // onLongClickEnabled true with isClickable false gives no interaction at all, because
    // isClickable is checked in both branches.
    val interactionModifier = when {
        state.isClickable && state.onLongClickEnabled -> Modifier.combinedClickable(
            onClick = { onClick?.invoke() },
            onLongClick = { onLongClick?.invoke() },
        )
        state.isClickable -> Modifier.clickable { onClick?.invoke() }
        else -> Modifier
    }

    // The optional slots receive null when their field is null, so ListItem leaves them out. The
    // headline slot is always passed, so a null headlineText gives an empty headline rather than a
    // missing one.
    ListItem(
        headlineContent = {
            state.headlineText?.let { Text(text = it.resolve(context)) }
        },
        modifier = interactionModifier,
        overlineContent = state.overlineText?.let {
            { Text(text = it.resolve(context)) }
        },
        supportingContent = state.supportingText?.let {
            { Text(text = it.resolve(context)) }
        },
        leadingContent = state.leadingIcon?.let { icon ->
            {
                // The icon has no content description, so accessibility services read only the
                // row's texts.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                )
            }
        },
        trailingContent = state.trailingText?.let { trailing ->
            {
                // Trailing text is a plain String shown as given, unlike the other texts, which
                // are resolved through context.
                Text(text = trailing)
            }
        },
        colors = colors,
    )
}
