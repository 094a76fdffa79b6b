/*
 * Shows a feedback dialog that collects a name, an email and a message, then hands them to the
 * view model for submission. The three fields live in local Compose state. The view model's
 * uiState only seeds and refreshes name and email. The view model reports outcomes on its events
 * flow, and this dialog turns them into a toast and closing. The caller's onDismiss is called only
 * from that event handler: both Cancel and the dialog's own dismiss go to
 * viewModel.onDialogDismissed instead.
 */
package midanix.ridemeter.screens.settings.dialogs

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import midanix.ridemeter.R
import midanix.ridemeter.common.settingdialog.SettingDialog
import midanix.ridemeter.common.settingdialog.SettingDialogConfig
import midanix.ridemeter.repository.ProfileRepository

/**
 * The default view model comes from a factory holding the ProfileRepository singleton. viewModel()
 * keeps the same instance across recompositions within its owner.
 */
@Composable
internal fun CustomFeedbackDialog(
    onDismiss: () -> Unit,
    viewModel: CustomFeedbackDialogViewModel = viewModel(
        factory = CustomFeedbackDialogViewModel.Factory(
            profileRepository = ProfileRepository.getInstance(),
        ),
    ),
) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    // remember has no key, so these hold only the first uiState snapshot. The LaunchedEffect below
    // keeps them in sync after that.
    var name by remember { mutableStateOf(uiState.userName) }
    var email by remember { mutableStateOf(uiState.userEmail) }
    var message by remember { mutableStateOf("") }
    // Runs again whenever userName or userEmail changes, for example once a profile finishes
    // loading. It overwrites the local fields and discards anything the user typed into them. The
    // message is left alone.
    LaunchedEffect(uiState.userName, uiState.userEmail) {
        name = uiState.userName
        email = uiState.userEmail
    }
    // Keyed on the view model, so collection starts once and restarts only if a different instance
    // is passed in. It is cancelled when the dialog leaves composition.
    LaunchedEffect(viewModel) {
        // ValidationError is ignored so the dialog stays open. DialogDismissed and Error close it
        // without a toast.
        viewModel.events.collect { event ->
            when (event) {
                is midanix.ridemeter.common.settingdialog.SettingDialogEvent.SettingSaved -> {
                    // A successful save shows the toast before closing.
                    Toast.makeText(context, "Feedback Submitted", Toast.LENGTH_SHORT).show()
                    onDismiss()
                }

                is midanix.ridemeter.common.settingdialog.SettingDialogEvent.DialogDismissed,
                is midanix.ridemeter.common.settingdialog.SettingDialogEvent.Error,
                -> onDismiss()

                is midanix.ridemeter.common.settingdialog.SettingDialogEvent.ValidationError -> Unit
            }
        }
    }

    // The Custom config fills the dialog's content, confirm and dismiss slots. Its onDismiss
    // routes through the view model, not straight to the caller.
    SettingDialog(
        config = SettingDialogConfig.Custom<Unit>(
            title = stringResource(R.string.report_an_issue),
            onDismiss = viewModel::onDialogDismissed,
            content = {
                Column(
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Name") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Email") },
                        singleLine = true,
                    )
                    // The fixed 120dp height and five-line cap mean longer messages scroll inside
                    // the field rather than growing the dialog.
                    OutlinedTextField(
                        value = message,
                        onValueChange = { message = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                        label = { Text("Message") },
                        placeholder = { Text("What’s on your mind?") },
                        singleLine = false,
                        maxLines = 5,
                    )
                    Text(
                        text = stringResource(R.string.custom_feedback_helper_text),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            confirmButton = {
                FilledTonalButton(
                    onClick = {
                        viewModel.submitFeedback(
                            name = name.trim(),
                            email = email.trim(),
                            message = message.trim(),
                        )
                    },
                    enabled = message.trim().isNotEmpty(),
                ) {
                    // The button is enabled only when the trimmed message has text; a message of "
                    // " keeps it disabled. Name and email are also trimmed but may be submitted
                    // empty.
                    Text(text = "Send Feedback")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = viewModel::onDialogDismissed,
                ) {
                    // Cancel uses the same view model path as dismissing the dialog, so closing
                    // happens only after the resulting event is collected.
                    Text("Cancel")
                }
            },
        ),
    )
}
