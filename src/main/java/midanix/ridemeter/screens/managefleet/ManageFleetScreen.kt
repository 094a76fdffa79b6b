/*
 * Renders the fleet management screen and turns its view effects into Android intents.
 * ManageFleetScreen gets a ManageFleetViewModel, hands it to BaseView, and answers two effects:
 * sharing the join code as plain text, and opening the system text-to-speech settings. When
 * BaseView has a success state, ManageFleetSuccessContent lays out a scrolling column from
 * ManageFleetUiState, leaving out each control whose field is null. While
 * inviteDialogState.isVisible is true, an invite dialog collects an email and role in its own
 * remembered state and passes them back through onSend to the view model, together with the
 * context. While isSending is true the dialog cannot be dismissed or resent.
 */
package midanix.ridemeter.screens.managefleet

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.compose.foundation.layout.exclude
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.MeterTextField
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonFromState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemFromState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonFromState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldFromState

@Composable
fun ManageFleetScreen(navHostController: NavHostController) {
    // viewModel() scopes the model to the nearest ViewModelStoreOwner, so the factory runs once
    // and the same instance survives recomposition and configuration changes.
    val model: ManageFleetViewModel = viewModel(factory = ManageFleetViewModel.Factory())
    val context = LocalContext.current
    BaseView(
        testTag = "manage_fleet_screen",
        viewModel = model,
        navController = navHostController,
        onViewEffect = { effect ->
            when (effect) {
                is ManageFleetViewEffects.ShareJoinCode -> {
                    // The join code is formatted into the join_fleet_text resource, so the shared
                    // message is localized text rather than the bare code.
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(
                            Intent.EXTRA_TEXT,
                            context.getString(R.string.join_fleet_text, effect.joinCode)
                        )
                        type = "text/plain"
                    }
                    context.startActivity(sendIntent)
                }

                is ManageFleetViewEffects.OpenTtsSettings -> {
                    try {
                        // The settings screen is opened by its action string alone, and not every
                        // device has an activity for it.
                        val intent = Intent("com.android.settings.TTS_SETTINGS")
                        ContextCompat.startActivity(context, intent, null)
                    } catch (e: ActivityNotFoundException) {
                        // The exception is reported and nothing else happens, so on such a device
                        // the tap does nothing visible.
                        SentryCrashReporter.report(e)
                    }
                }
            }
        },
        successContent = { state ->
            ManageFleetSuccessContent(
                state = state,
                onSend = { email, role ->
                    model.onInviteDialogSendClicked(context, email, role)
                },
                onDismiss = model::onInviteDialogDismissed,
            )
        },
    )
}

/**
 * Each optional control is checked for null and skipped when absent, so the view model decides
 * which controls a user sees by leaving fields null.
 */
@Suppress("LongMethod")
@Composable
private fun ManageFleetSuccessContent(
    state: ManageFleetUiState,
    onSend: (email: String, role: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Navigation bar insets are taken out of the content insets, so paddingValues adds no room for
    // the bottom navigation bar.
    Scaffold(
        contentWindowInsets = ScaffoldDefaults.contentWindowInsets.exclude(
            NavigationBarDefaults.windowInsets,
        ),
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
        ) {
            item {
                Text(stringResource(R.string.fleet_name), style = MaterialTheme.typography.titleSmall)
            }
            item { Spacer(modifier = Modifier.height(8.dp)) }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The field fills the width it is given, so it takes only what the spacer and
                    // Save leave.
                    state.fleetNameField?.let { field ->
                        Box(Modifier.weight(1f)) {
                            TextFieldFromState(
                                field,
                            )
                        }
                    }
                    // A Spacer sized only by padding(8.dp) measures 16dp across (8dp per side). In
                    // a 328dp row with an 80dp Save button, the weighted field gets 328 − 16 − 80
                    // = 232dp.
                    Spacer(modifier = Modifier.padding(8.dp))
                    state.saveFleetNameButton?.let { button ->
                        TextButtonFromState(
                            button,
                            Modifier.width(80.dp),
                        )
                    }
                }
            }

            item {
                Text(stringResource(R.string.join_code_subtitle), style = MaterialTheme.typography.titleSmall)
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // SpaceBetween pushes the copy and share icons to the far end of the row,
                    // whatever the length of the code.
                    Text(
                        text = stringResource(R.string.join_code, state.joinCode),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The copy and share buttons are shown independently. If both are null,
                        // the inner row is empty and only the code text remains.
                        state.copyJoinCodeButton?.let { IconButtonFromState(it) }
                        state.shareJoinCodeButton?.let { IconButtonFromState(it) }
                    }
                }
            }
            item { Spacer(modifier = Modifier.height(16.dp)) }
            item {
                // The item is emitted even when the button is null, so the spacers on either side
                // still leave their 16dp gaps.
                state.generateNewJoinCodeButton?.let {
                    ButtonFromState(buttonState = it, modifier = Modifier.fillMaxWidth())
                }
            }

            item { Spacer(modifier = Modifier.height(16.dp)) }
            item {
                state.inviteMemberButton?.let {
                    ButtonFromState(buttonState = it, modifier = Modifier.fillMaxWidth())
                }
            }

            item { Spacer(modifier = Modifier.height(16.dp)) }
            item {
                state.manageYourFleetListItem?.let { listItem ->
                    ListItemFromState(listItem)
                }
            }
            item { Spacer(modifier = Modifier.height(16.dp)) }
            item {
                state.walkieTalkiePlaybackSettingsListItem?.let { listItem ->
                    ListItemFromState(listItem)
                }
            }
            item { Spacer(modifier = Modifier.height(16.dp)) }
            // Copying the buttons into locals lets Kotlin smart-cast them. Unlike the items above,
            // these items are added only when the button is non-null. If both are present, they
            // stack with no spacer between them.
            val deleteFleetButton = state.deleteFleetButton
            if (deleteFleetButton != null) {
                item {
                    ButtonFromState(buttonState = deleteFleetButton, modifier = Modifier.fillMaxWidth())
                }
            }
            val leaveFleetButton = state.leaveFleetButton
            if (leaveFleetButton != null) {
                item {
                    ButtonFromState(buttonState = leaveFleetButton, modifier = Modifier.fillMaxWidth())
                }
            }
        }

        // AlertDialog draws in its own window, so calling it inside the Scaffold content does not
        // place it in the list.
        if (state.inviteDialogState.isVisible) {
            InviteMemberDialog(
                onDismiss = onDismiss,
                onSend = { email, role ->
                    onSend(email, role)
                },
                isSending = state.inviteDialogState.isSending,
            )
        }
    }
}

/**
 * The role defaults to "driver" and is free text. The only check before sending is that the email
 * is not blank.
 */
@Composable
fun InviteMemberDialog(
    onDismiss: () -> Unit,
    onSend: (email: String, role: String) -> Unit,
    isSending: Boolean,
) {
    // Both values are remembered only while the dialog is in the composition. Hiding it through
    // isVisible discards them, so reopening starts with an empty email and "driver".
    var email by remember { mutableStateOf("") }
    var role by remember { mutableStateOf("driver") }

    AlertDialog(
        onDismissRequest = { if (!isSending) onDismiss() },
        title = { Text(stringResource(R.string.invite_member)) },
        text = {
            Column {
                MeterTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = stringResource(R.string.email),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                // Padding of 4dp on each side leaves an 8dp gap between the two fields.
                Spacer(modifier = Modifier.padding(4.dp))
                MeterTextField(
                    value = role,
                    onValueChange = { role = it },
                    label = stringResource(R.string.role),
                )
            }
        },
        confirmButton = {
            FilledTonalButton(
                onClick = { onSend(email, role) },
                enabled = email.isNotBlank() && !isSending,
            ) {
                // The button shows a spinner while sending and is disabled then. It is also
                // disabled while the email is blank, so "   " cannot be sent and a second tap
                // cannot start another send.
                if (isSending) {
                    CircularProgressIndicator(modifier = Modifier.padding(8.dp))
                } else {
                    Text(stringResource(R.string.send_invite))
                }
            }
        },
        dismissButton = {
            if (!isSending) {
                // Cancel is hidden while sending, and onDismissRequest above ignores back presses
                // and outside taps in that state. So during a send the dialog closes only when the
                // model clears isVisible.
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.cancel))
                }
            }
        },
    )
}
