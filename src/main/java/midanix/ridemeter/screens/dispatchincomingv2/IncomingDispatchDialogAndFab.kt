/*
 * Shows an incoming ride dispatch as a floating button on the screen's end edge and, when the view
 * model asks for it, as an alert dialog with pickup and drop-off details.
 * IncomingDispatchDialogAndFab gets a view model for one dispatch, collects its uiState, and
 * passes flags from that one state object to the button, the dialog and any general alert. User
 * actions go back only through view model callbacks (button click, accept, decline, dismiss,
 * back), and the next uiState value decides what is drawn. An expired dispatch turns the button
 * and pickup card to error colors and stops the wiggle animation and the progress bar.
 */
package midanix.ridemeter.screens.dispatchincomingv2

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hail
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog

/**
 * Hosts the dispatch UI for one dispatchId. hideFab only hides the button; the dialog and alerts
 * still follow uiState.
 */
@Composable
fun IncomingDispatchDialogAndFab(
    dispatchId: String,
    hideFab: Boolean = false,
    navController: NavController,
) {
    val context = LocalContext.current
    // Fails at once when composed outside an owner, because the view model must be scoped to a
    // store that outlives recompositions.
    val viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
    // A new factory is built on every recomposition, but the provider only uses it when no view
    // model exists yet under the key below, so an existing instance keeps its state.
    val factory = IncomingDispatchViewModel.Factory(dispatchId, context)
    // Owners that supply default creation extras pass them on. Other owners fall back to empty
    // extras, so creation then depends only on the factory's own arguments.
    val extras = (viewModelStoreOwner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
        ?: androidx.lifecycle.viewmodel.CreationExtras.Empty
    // The key includes dispatchId, so different dispatches on the same owner get separate view
    // models. Composing the same id twice, for example incoming_dispatch_42, returns the same
    // instance.
    val viewModel: IncomingDispatchViewModel = viewModel(
        modelClass = IncomingDispatchViewModel::class,
        viewModelStoreOwner = viewModelStoreOwner,
        key = "incoming_dispatch_$dispatchId",
        factory = factory,
        extras = extras,
    )

    // Each new uiState value recomposes this function, and that is how view model decisions reach
    // the button and the dialogs.
    val uiState by viewModel.uiState.collectAsState()

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // FAB centered on the end edge
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // Needs both conditions: if isFabVisible is true but hideFab is also true, the button
            // is still hidden.
            IncomingDispatchFab(
                isVisible = uiState.isFabVisible && !hideFab,
                isExpired = uiState.isDispatchExpired,
                alpha = uiState.fabAlpha,
                onClick = { viewModel.onFabClicked() },
            )
        }

        // Dialog
        if (uiState.isDialogVisible) {
            // Gets the whole state plus the view model so its buttons can call back directly. The
            // dialog closes only when the view model sets isDialogVisible to false.
            IncomingDispatchDialog(
                state = uiState,
                model = viewModel,
                navController = navController
            )
        }
        // The decline confirmation (and any other alert the view model raises) is drawn here, as
        // BaseView draws it for the screens.
        uiState.generalAlertDialog?.let { GeneralAlertDialog(it) }
    }
}

/**
 * Draws nothing when not visible, so the infinite transition exists only while the button is on
 * screen.
 */
@Composable
private fun IncomingDispatchFab(
    isVisible: Boolean,
    isExpired: Boolean,
    alpha: Float,
    onClick: () -> Unit,
) {
    if (isVisible) {
        val infiniteTransition = rememberInfiniteTransition(label = "rotation")
        // Initial and target values are both 0, so the angle comes entirely from the keyframes of
        // the chosen spec.
        val rotationAngle by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 0f,
            animationSpec = if (!isExpired) {
                // One 2000 ms cycle: the angle swings to 22.5 degrees at 250 ms, back to 0 at 500,
                // to -22.5 at 750, and back to 0 at 1000. It then rests at 0 until 2000 and
                // restarts, giving a one-second wiggle followed by a one-second pause.
                infiniteRepeatable(
                    animation = keyframes {
                        durationMillis = 2000
                        0f at 0
                        22.5f at 250
                        0f at 500
                        -22.5f at 750
                        0f at 1000
                        0f at 2000
                    },
                    repeatMode = RepeatMode.Restart
                )
            } else {
                // When expired, the spec holds 0 degrees in a 1 ms loop. Both branches keep the
                // same animateFloat call, but this one produces no motion.
                infiniteRepeatable(
                    animation = keyframes {
                        durationMillis = 1
                        0f at 0
                    },
                    repeatMode = RepeatMode.Restart
                )
            },
            label = "rotationAngle"
        )

        // Rotation is applied only while the dispatch is live. The alpha from uiState applies in
        // both cases.
        val modifier = if (!isExpired) {
            Modifier
                .rotate(rotationAngle)
                .alpha(alpha)
        } else {
            Modifier.alpha(alpha)
        }

        // The error container color marks an expired dispatch. Clicks still go to the view model
        // either way.
        FloatingActionButton(
            onClick = onClick,
            modifier = modifier,
            containerColor = if (isExpired) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
        ) {
            Icon(
                imageVector = Icons.Outlined.Hail,
                contentDescription = stringResource(id = R.string.show_incoming_dispatch),
                tint = if (isExpired) MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.onPrimary
            )
        }
    }
}

@Composable
private fun IncomingDispatchDialog(
    state: IncomingDispatchUiState,
    model: IncomingDispatchViewModel,
    navController: NavController
) {
    // A back press or an outside tap goes to onBackNavigation instead of hiding the dialog here,
    // so the view model decides what closing means.
    AlertDialog(
        onDismissRequest = { model.onBackNavigation() },
        modifier = Modifier.testTag("incoming_dispatch_dialog"),
        title = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Title with icon
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Hail,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // dialogTitle is not a plain string; it is resolved with the current context
                    // each time the title is composed.
                    Text(
                        text = state.dialogTitle.resolve(LocalContext.current),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Progress bar
                if (state.isDispatchProgressIndicatorVisible && !state.isDispatchExpired) {
                    // Shown only while the view model asks for it and the dispatch has not
                    // expired. dispatchProgress is read through a lambda, and
                    // LinearProgressIndicator treats it as a fraction from 0 to 1.
                    Spacer(modifier = Modifier.height(8.dp))
                    LinearProgressIndicator(
                        progress = { state.dispatchProgress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        },
        text = {
            Column {
                // Dispatch from label
                state.dispatchFromText?.let { from ->
                    Text(
                        text = from.resolve(LocalContext.current),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The gap is added only when a "from" line exists, so otherwise the pickup
                    // card sits at the top.
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // Pickup info card
                if (state.isPickUpInfoVisible) {
                    // Pickup is the highlighted card and the only one given the expiry flag, so it
                    // alone switches to error colors.
                    DispatchLocationCard(
                        headline = state.pickupHeadlineText,
                        address = state.pickupAddressText,
                        isHighlighted = true,
                        isExpired = state.isDispatchExpired
                    )
                }

                // Arrow between locations
                if (state.isDownArrowVisible) {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.KeyboardArrowDown,
                            contentDescription = stringResource(id = R.string.to_label),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // Drop-off info card
                if (state.isDropOffInfoVisible) {
                    // Drop-off uses the plain style and keeps the default isExpired of false, so
                    // expiry never changes its look.
                    DispatchLocationCard(
                        headline = state.dropOffHeadlineText,
                        address = state.dropOffAddressText,
                        isHighlighted = false
                    )
                }

                // Driver notes
                state.driverNotesText?.let { notes ->
                    Spacer(modifier = Modifier.height(16.dp))
                    // The notes block appears only for non-null text, and the divider separates it
                    // from the location cards above.
                    HorizontalDivider()
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = stringResource(id = R.string.driver_notes),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = notes,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        confirmButton = {
            if (state.isAcceptButtonVisible) {
                // Accept is shown only when the state allows it; otherwise the confirm slot stays
                // empty.
                Button(
                    onClick = { model.onAcceptDispatchClicked() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(id = R.string.accept_ride))
                }
            }
        },
        dismissButton = {
            when {
                // Branches are checked in order: if the dismiss and decline flags are both true,
                // only Dismiss is shown. If neither flag is true, a fallback button calls
                // onDialogDismissButtonClicked.
                state.isDismissButtonVisible -> {
                    OutlinedButton(
                        onClick = { model.onDismissDialogClicked() },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(id = R.string.dismiss))
                    }
                }
                state.isDeclineButtonVisible -> {
                    // Decline only notifies the view model; the dialog stays up until uiState
                    // changes.
                    OutlinedButton(
                        onClick = { model.onDeclineDispatchClicked() },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(id = R.string.decline))
                    }
                }
                else -> {
                    OutlinedButton(
                        onClick = { model.onDialogDismissButtonClicked() },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Dialog Dismiss")
                    }
                }
            }
        }
    )
}

/**
 * Renders a rounded, padded tile with an optional headline and address. isExpired matters only
 * when isHighlighted is true.
 */
@Composable
private fun DispatchLocationCard(
    headline: String?,
    address: String?,
    isHighlighted: Boolean,
    isExpired: Boolean = false
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (isHighlighted) {
                    // Highlighted cards use error when expired and primary otherwise. The text
                    // colors below pair with this: onError on error, onPrimary on primary.
                    if (isExpired) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                } else {
                    // Non-highlighted cards use a fixed color instead of a theme color, and their
                    // text below is a fixed black, so this card ignores theme changes.
                    androidx.compose.ui.graphics.Color(0xFFF3E5F5)
                }
            )
            .padding(16.dp)
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A null headline skips both the text and its 4 dp gap, so a card with only an address
            // has no leading space.
            headline?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Medium,
                    color = if (isHighlighted) {
                        // Must match the background choice above, or the headline could become
                        // unreadable on the error or primary fill.
                        if (isExpired) MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.onPrimary
                    } else {
                        androidx.compose.ui.graphics.Color.Black
                    }
                )
                Spacer(modifier = Modifier.height(4.dp))
            }
            // When both headline and address are null, the card is an empty padded tile.
            address?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isHighlighted) {
                        // The address uses the same color rule as the headline, so both lines
                        // always share one contrast color.
                        if (isExpired) MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.onPrimary
                    } else {
                        androidx.compose.ui.graphics.Color.Black
                    }
                )
            }
        }
    }
}
