/*
 * Shows a phone-number text field whose state is kept in a view model instead of in the
 * composable. Each keystroke goes to `model.onPhoneInputChanged`, and the composable redraws from
 * the `uiState` that the model publishes. Side effects pass every new state to the parent. They
 * also report either the formatted number or null to `onValidInput`. The Done key submits only
 * when that same validity check passes.
 */
package midanix.ridemeter.common.composable

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import midanix.ridemeter.R
import midanix.ridemeter.common.util.PhoneNumberVisualTransformation

@Composable
fun PhoneNumberInput(
    onPhoneStateChanged: (PhoneNumberInputState) -> Unit,
    modifier: Modifier = Modifier,
    label: String = stringResource(R.string.sign_in_phone_number_label),
    autoFocus: Boolean = true,
    isLoading: Boolean = false,
    onValidInput: ((String?) -> Unit)? = null,
    onSubmit: (() -> Unit)? = null,
    model: PhoneNumberInputViewModel = viewModel(factory = PhoneNumberInputViewModel.Factory()),
) {
    val context = LocalContext.current
    // Every state the model emits causes a recomposition, and that state drives the effects and
    // the field below.
    val uiState by model.uiState.collectAsState()
    // Remembered so the same requester stays attached to the field across recompositions.
    val focusRequester = remember { FocusRequester() }

    // Notify parent about state changes
    LaunchedEffect(uiState) {
        // Keyed on the data-class state, so an emitted state equal to the previous one does not
        // run this again.
        onPhoneStateChanged(uiState)
    }

    // Notify about valid/invalid state
    LaunchedEffect(uiState.isPhoneValid, uiState.formattedPhone) {
        // A number that is valid but has a blank formatted value is still reported as null.
        if (uiState.isPhoneValid && !uiState.formattedPhone.isBlank()) {
            onValidInput?.invoke(uiState.formattedPhone)
        } else {
            onValidInput?.invoke(null)
        }
    }

    // Auto focus on the input field if autoFocus is true
    if (autoFocus) {
        // The Unit key makes this run once, when the field enters composition with `autoFocus`
        // true.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
    }

    MeterTextField(
        value = uiState.phoneInput,
        onValueChange = { model.onPhoneInputChanged(it, context) },
        label = label,
        modifier = modifier
            .focusRequester(focusRequester)
            .testTag("phone_input"),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Phone,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(
            onDone = {
                if (uiState.isPhoneValid && !uiState.formattedPhone.isBlank()) {
                    // Reads the latest `uiState` at the moment Done is pressed.
                    onSubmit?.invoke()
                }
            },
        ),
        visualTransformation = remember {
            // The remember block has no keys, so one instance built from the first context is
            // reused on every recomposition.
            PhoneNumberVisualTransformation(
                phoneNumberUtil = PhoneNumberUtil.createInstance(context),
            )
        },
        isError = uiState.phoneInput.isNotBlank() &&
            (!uiState.isPhoneValid || uiState.phoneFieldError != null),
        error = uiState.phoneFieldError,
    )
}
