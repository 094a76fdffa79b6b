/*
 * Collects an email address for a receipt through the shared setting dialog, which opens with an
 * empty value and an email keyboard. The entered text is checked here, not in the dialog, and the
 * result is fed back to it through the remembered error state.
 */
package midanix.ridemeter.screens.posttripflow

import android.util.Patterns
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import midanix.ridemeter.R
import midanix.ridemeter.common.settingdialog.SettingDialog
import midanix.ridemeter.common.settingdialog.SettingDialogConfig

@Composable
fun EmailInputDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Null means no error is shown. It is remembered so that a failed attempt keeps its message
    // across recompositions.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val invalidEmailError = stringResource(R.string.please_enter_valid_email_address)

    val onEmailConfirmed = { email: String ->
        if (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorMessage = invalidEmailError
        } else {
            errorMessage = null
            // The address goes to onConfirm before onDismiss closes the dialog. An invalid entry
            // never reaches this branch, so the dialog stays open.
            onConfirm(email)
            onDismiss()
        }
    }

    SettingDialog(
        SettingDialogConfig.TextInput<String>(
            title = stringResource(R.string.send_receipt_to_email),
            onDismiss = onDismiss,
            initialValue = "",
            label = stringResource(R.string.sign_in_email_address_label),
            keyboardType = KeyboardType.Email,
            onValueConfirmed = onEmailConfirmed,
            errorMessage = errorMessage,
        ),
    )
}
