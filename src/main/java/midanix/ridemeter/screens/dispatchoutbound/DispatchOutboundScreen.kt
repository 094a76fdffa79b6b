/*
 * Shows one dispatch as a card: a title for its state, a countdown bar until it is accepted, the
 * user it concerns with a seen mark, its location address, and a dismiss button.
 * DispatchOutboundScreen gets a view model for the dispatch and wraps the card in BaseView, which
 * supplies the state and handles back navigation. It passes the model's action and query methods
 * to DispatchOutboundContent as plain lambdas, so the content never touches the model itself. The
 * content builds its rows from two private helpers: AcceptAndDismissRowButton for the action row
 * and DispatchFrom for the user block.
 */
package midanix.ridemeter.screens.dispatchoutbound

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import midanix.ridemeter.R
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.Profile
import midanix.ridemeter.screens.base.BaseView

/**
 * The view model is keyed by the dispatch id: each dispatch gets its own model, made from that
 * dispatch, while the same dispatch reuses its model.
 */
@Composable
fun DispatchOutboundScreen(
    dispatch: Dispatch,
    onBack: (() -> Unit)? = { },
    navController: NavController,
    model: DispatchOutboundViewModel = viewModel(key = dispatch.id, factory = DispatchOutboundViewModel.Factory(dispatch)),
) {
    val uiState = model.uiState.collectAsState().value
    // The content draws from the state that BaseView hands to its lambda. Back navigation calls
    // onBack when one is given and otherwise pops the nav back stack, so passing null for onBack
    // falls back to the navigator.
    BaseView("dispatch_outbound_screen", viewModel = model, navController = navController, onNavigateBack = { if (onBack != null) onBack() else navController.popBackStack() }) { state ->
        DispatchOutboundContent(
            state,
            model::acceptDispatch,
            model::dismissDispatch,
            model::calculateDispatchProgress,
            model::isDispatchExpired
        )
    }
}

/**
 * Stateless body of the card: everything comes from uiState and the four lambdas, so it can be
 * previewed or tested with fake callbacks.
 */
@Composable
fun DispatchOutboundContent(
    uiState: DispatchOutboundUiState,
    onAcceptDispatch: () -> Unit,
    onDismissDispatch: () -> Unit,
    calculateProgress: () -> Float,
    isDispatchExpired: () -> Boolean
) {
    val dispatch = uiState.dispatch
    val displayUser = uiState.displayUser
    // Both lambdas are evaluated during composition, so progress and expiry refresh only when this
    // composable recomposes, not on a timer of their own.
    val correspondingProgress = calculateProgress()
    val expired = isDispatchExpired()
    val loading = uiState.isLoading
    // Acceptance is read from the dispatch record itself, not from a separate UI flag, so it
    // changes only when a new dispatch value arrives in the state.
    val accepted = dispatch.target_accepted_dispatch

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .navigationBarsPadding()
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                when {
                    // Expiry is checked first, so an expired dispatch shows the expired title even
                    // if it was accepted.
                    expired -> stringResource(R.string.dispatch_expired)
                    // When not expired, the title shows the accepted text or the outbound-dispatch
                    // text, depending on the accepted flag.
                    true -> if (accepted) {
                        stringResource(R.string.dispatch_accepted)
                    } else {
                        stringResource(R.string.outbond_dispatch)
                    }
                    else -> if (accepted) {
                        stringResource(R.string.dispatch_accepted)
                    } else {
                        stringResource(R.string.incoming_dispatch)
                    }
                },
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                textAlign = TextAlign.Center
            )
            // Countdown progress bar
            val progressColor = if (expired) {
                // An expired countdown switches the bar to the error-container foreground colour
                // so it stands out from a running one.
                MaterialTheme.colorScheme.onErrorContainer
            } else {
                ProgressIndicatorDefaults.linearColor
            }

            // The countdown bar is shown only until the dispatch is accepted; after that its
            // progress no longer matters.
            if (!accepted) {
                LinearProgressIndicator(
                    progress = { correspondingProgress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    color = progressColor
                )
            }
            // The weighted spacers share the card's spare height equally, spacing out the title,
            // user block, address and buttons.
            Spacer(modifier = Modifier.weight(1f))
            if (true) {
                // The user label differs only by acceptance; either string is formatted with the
                // user's name or email inside DispatchFrom.
                if (accepted) {
                    DispatchFrom(dispatch, displayUser, R.string.outbound_dispatch_user_accepted)
                } else {
                    DispatchFrom(dispatch, displayUser, R.string.outbound_dispatch_user)
                }
            } else {
                DispatchFrom(dispatch, displayUser, R.string.dispatch_from)
            }
            Spacer(modifier = Modifier.weight(1f))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Default.PinDrop,
                    contentDescription = null
                )
                // The address is shown as it comes from the dispatch location, with no formatting
                // or truncation.
                Text(text = dispatch.dispatch_location.address)
            }
            Spacer(modifier = Modifier.weight(1f))
            val onErrorContainer = MaterialTheme.colorScheme.onErrorContainer
            when {
                true || expired || accepted -> {
                    // This row has one Dismiss button wired to onDismissDispatch; because
                    // secondaryText and onSecondaryClick are null, no second button is drawn.
                    AcceptAndDismissRowButton(
                        loading = loading,
                        containerColor = onErrorContainer,
                        primaryText = stringResource(R.string.dismiss),
                        secondaryText = null,
                        onPrimaryClick = onDismissDispatch,
                        onSecondaryClick = null
                    )
                }
                else -> {
                    AcceptAndDismissRowButton(
                        loading = loading,
                        containerColor = onErrorContainer,
                        primaryText = stringResource(R.string.reject_dispatch),
                        secondaryText = stringResource(R.string.accept_dispatch),
                        onPrimaryClick = onDismissDispatch,
                        onSecondaryClick = onAcceptDispatch
                    )
                }
            }
        }
    }
}

/**
 * Lays out one or two equal-width buttons, or a spinner while an action is pending.
 */
@Composable
private fun AcceptAndDismissRowButton(
    loading: Boolean,
    containerColor: Color,
    primaryText: String,
    secondaryText: String?,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: (() -> Unit)?
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // While loading, the spinner replaces every button, so the user cannot trigger a second
        // accept or dismiss before the first finishes.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .then(Modifier.size(24.dp))
            )
        } else {
            // Only the primary button takes the given container colour; the secondary button keeps
            // the default theme colours.
            val buttonColors = ButtonDefaults.buttonColors(containerColor = containerColor)
            Button(
                onClick = onPrimaryClick,
                modifier = Modifier
                    .weight(1f)
                    .padding(4.dp),
                colors = buttonColors
            ) {
                Text(text = primaryText)
            }

            // Both the text and the callback must be present; if either is null, the row has only
            // the primary button at full width.
            if (secondaryText != null && onSecondaryClick != null) {
                Button(
                    onClick = onSecondaryClick,
                    modifier = Modifier
                        .weight(1f)
                        .padding(4.dp)
                ) {
                    Text(text = secondaryText)
                }
            }
        }
    }
}

/**
 * labelRes must be a format string with one argument, which receives the name or email.
 */
@Composable
private fun DispatchFrom(dispatch: Dispatch, profile: Profile?, @StringRes labelRes: Int) {
    val fullName = profile?.full_name
    // Without a profile or a full name, the label gets the email instead, or "N/A" when there is
    // no profile. No second line is drawn. For example, a profile with full_name null and an email
    // set shows just the label filled with that email.
    if (profile == null || fullName == null) {
        Text(
            stringResource(labelRes, profile?.email ?: "N/A"),
            modifier = Modifier
                .padding(vertical = 0.dp, horizontal = 0.dp)
                .fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
    } else {
        // With a full name, the label carries the name and the email follows on its own smaller
        // line.
        Text(
            stringResource(labelRes, fullName),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            profile.email,
            modifier = Modifier
                .padding(vertical = 0.dp, horizontal = 0.dp)
                .fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    // The check mark and seen text appear only once the dispatch records that its target has
    // viewed it, whichever name branch ran above.
    if (dispatch.has_target_viewed) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp)
                    .padding(end = 2.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                stringResource(R.string.dispatch_seen_by_user),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
