/*
 * Shows a numeric verification-code field with a resend button beneath it, and keeps the typed
 * code and the resend countdown in an OTPInputViewModel. Keystrokes go to the view model. Its
 * state flow is collected so that each change recomposes the field and restarts the effects keyed
 * on the code. Those effects pass the raw text to the parent, and also the finished code or null.
 * The resend button calls the parent first and then starts the view model's timer, and the timer's
 * seconds decide both the button label and, together with the enabled flags, whether the button
 * can be pressed.
 */
package midanix.ridemeter.common.composable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import midanix.ridemeter.R

@Composable
fun OTPInputWithResend(
    onValueChange: (String) -> Unit,
    onResendClicked: () -> Unit,
    modifier: Modifier = Modifier,
    label: String? = stringResource(R.string.sign_in_verification_code_label),
    requestFocus: Boolean = true,
    isEnabled: Boolean = false,
    onValidInput: ((String?) -> Unit)? = null,
    onSubmit: (() -> Unit)? = null,
    viewModel: OTPInputViewModel = viewModel(factory = OTPInputViewModel.Factory())
) {
    // Each new state recomposes the function, and a changed otpInput restarts both effects below.
    val uiState by viewModel.uiState.collectAsState()
    val focusRequester = remember { FocusRequester() }

    // Pass the OTP up when it changes
    LaunchedEffect(uiState.otpInput) {
        // This also runs on first composition, so the parent receives the initial text before any
        // typing.
        onValueChange(uiState.otpInput)
    }

    // Report the OTP when complete, or null otherwise
    LaunchedEffect(uiState.otpInput) {
        // Completeness comes from the view model, so a parent using onValidInput sees null
        // whenever a shorter or edited code replaces a complete one.
        if (viewModel.isOtpComplete()) {
            onValidInput?.invoke(uiState.otpInput)
        } else {
            onValidInput?.invoke(null)
        }
    }

    // Request focus on the text field when first composed
    if (requestFocus) {
        // Keyed on Unit, this runs once each time the block enters composition, including when
        // requestFocus later turns true.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
    }

    Column(modifier = modifier) {
        // OTP Input Field
        MeterTextField(
            value = uiState.otpInput,
            onValueChange = viewModel::onOtpInputChanged,
            label = label,
            modifier = Modifier
                .focusRequester(focusRequester)
                .testTag("otp_input"),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    if (viewModel.isOtpComplete()) {
                        // onSubmit carries no value, so the parent must keep the code it received
                        // through onValueChange or onValidInput; an incomplete code makes Done do
                        // nothing.
                        onSubmit?.invoke()
                    }
                }
            ),
            isError = uiState.otpFieldError != null,
            supportingText = uiState.otpFieldError
        )

        // Resend Code Section
        Row(
            modifier = Modifier
                .align(Alignment.CenterHorizontally),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.sign_in_resend_code_text),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(modifier = Modifier.width(4.dp))

            // The parent's resend runs before the countdown starts, and the button stays disabled
            // while a load is in progress, even if resend is otherwise allowed.
            TextButton(
                onClick = {
                    onResendClicked()
                    viewModel.startResendTimer()
                },
                enabled = uiState.isResendEnabled && !uiState.isLoading
            ) {
                // At 30 seconds the timer string is formatted with 30, and at 0 the plain resend
                // label is shown.
                if (uiState.resendTimerSeconds > 0) {
                    Text(
                        text = stringResource(R.string.sign_in_resend_code_timer, uiState.resendTimerSeconds)
                    )
                } else {
                    Text(
                        text = stringResource(R.string.sign_in_resend_code_button)
                    )
                }
            }
        }
    }
}
