/*
 * Shows a dialog for editing the per-minute wait time fee, which is held as a Long in currency
 * minor units. The stored fee and currency come from the view model's state flows and seed a local
 * editable copy. OK and the keyboard Done action both check the value with the view model, which
 * saves it. The outcome comes back as SettingDialogEvent values, collected in a LaunchedEffect. A
 * save shows a toast and closes the dialog, a dismissal closes it, and errors appear under the
 * field. Cancel and outside taps go through the view model instead of calling onDismiss directly.
 */
package midanix.ridemeter.screens.settings.dialogs

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.common.settingdialog.SettingDialogEvent
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.textfield.MeterFieldType
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldFromState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

/**
 * The dialog closes only after the view model reports a save or a dismissal. onConfirm runs only
 * after a save. The default view model is built from the repositories' getInstance() results.
 */
@Composable
fun WaitTimeFeeDialog(
    currencyCode: String? = null,
    onDismiss: () -> Unit,
    onConfirm: (() -> Unit)? = null,
    viewModel: WaitTimeFeeDialogViewModel = viewModel(
        factory = WaitTimeFeeDialogViewModel.Factory(
            dataStoreRepository = DataStoreRepository.getInstance(),
            currencyRepository = CurrencyRepository.getInstance()
        )
    ),
) {
    val context = LocalContext.current
    val currentWaitTimeFeeInMinorUnits by viewModel.currentWaitTimeFeeInMinorUnits.collectAsState()
    val currencyCodeFromDataStore by viewModel.currencyCode.collectAsState()
    // An explicit currencyCode argument wins over the stored one. If the chosen code is empty,
    // "USD" is used. For example, a null argument with a stored "" gives "USD".
    val currentCurrencyCode = (currencyCode ?: currencyCodeFromDataStore).ifEmpty { "USD" }
    // This state is keyed on the stored fee, so a new emission from the flow replaces whatever the
    // user has typed.
    var waitTimeFeeInMinorUnits by remember(currentWaitTimeFeeInMinorUnits) {
        mutableLongStateOf(currentWaitTimeFeeInMinorUnits)
    }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The collector below starts once per view model and lives on across recompositions. These
    // updated-state holders let it read the latest typed fee and currency instead of the values
    // captured at first composition.
    val latestWaitTimeFeeInMinorUnits by rememberUpdatedState(waitTimeFeeInMinorUnits)
    val latestCurrencyCode by rememberUpdatedState(currentCurrencyCode)

    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is SettingDialogEvent.SettingSaved -> {
                    errorMessage = null

                    // formatAmount receives the amount in minor units together with the currency
                    // code. The result is inserted into the localized toast text.
                    val feeMain = if (latestCurrencyCode.isNotEmpty()) {
                        CurrencyUtil.formatAmount(latestWaitTimeFeeInMinorUnits, latestCurrencyCode)
                    } else {
                        latestWaitTimeFeeInMinorUnits.toString()
                    }
                    Toast.makeText(
                        context,
                        context.getString(R.string.wait_time_fee_updated_to, feeMain),
                        Toast.LENGTH_SHORT
                        ).show()
                    // onConfirm runs before onDismiss, so the caller sees the save before the
                    // dialog is removed.
                    onConfirm?.invoke()
                    onDismiss()
                }

                is SettingDialogEvent.DialogDismissed -> {
                    errorMessage = null
                    onDismiss()
                }

                is SettingDialogEvent.ValidationError -> {
                    // The message stays on the field until a later save, dismissal or error
                    // replaces it. Typing does not clear it.
                    errorMessage = event.message
                }

                is SettingDialogEvent.Error -> {
                    errorMessage = event.message
                }
            }
        }
    }

    AlertDialog(
        modifier = Modifier.padding(32.dp),
        onDismissRequest = {
            viewModel.onDialogDismissed()
        },
        title = {
            Text(stringResource(R.string.wait_time_fee))
        },
        text = {
            Column {
                // The field shows the raw minor-unit number. Any text that toLongOrNull rejects
                // becomes 0: "", "12a" or a number beyond the Long range all store 0, and the
                // field then redisplays "0".
                TextFieldFromState(
                    TextFieldState(
                        testTag = "wait_time_fee_input",
                        value = waitTimeFeeInMinorUnits.toString(),
                        onValueChange = { newText: String ->
                            waitTimeFeeInMinorUnits = newText.toLongOrNull() ?: 0L
                        },
                        label = StringWrapper.fromString(
                            stringResource(R.string.per_minute) + " (${currentCurrencyCode})"
                        ),
                        fieldType = MeterFieldType.CURRENCY,
                        currencyCode = currentCurrencyCode,
                        isError = errorMessage != null,
                        errorMessage = errorMessage?.let { StringWrapper.fromString(it) },
                        keyboardActions = KeyboardActions(
                            onDone = {
                                val validationResult = viewModel.isValidValue(waitTimeFeeInMinorUnits)
                                if (validationResult != null) {
                                    // isValidValue returns null for a valid value, or else a
                                    // message. The message is shown at once, without waiting for
                                    // an event.
                                    errorMessage = validationResult
                                } else {
                                    // Nothing closes here. Closing happens only when the view
                                    // model emits SettingSaved, which the collector above handles.
                                    viewModel.onSettingValidatedAndSelected(waitTimeFeeInMinorUnits)
                                }
                            }
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                    )
                )
            }
        },
        confirmButton = {
            FilledTonalButton(onClick = {
                val validationResult = viewModel.isValidValue(waitTimeFeeInMinorUnits)
                if (validationResult != null) {
                    // The same check as the Done action, so the button and the keyboard behave
                    // identically.
                    errorMessage = validationResult
                } else {
                    viewModel.onSettingValidatedAndSelected(waitTimeFeeInMinorUnits)
                }
            }) {
                Text(stringResource(R.string.dialog_ok))
            }
        },
        dismissButton = {
            TextButton(onClick = {
                viewModel.onDialogDismissed() // Use ViewModel for dismiss
            }) {
                Text(stringResource(R.string.dialog_cancel))
            }
        }
    )
}
