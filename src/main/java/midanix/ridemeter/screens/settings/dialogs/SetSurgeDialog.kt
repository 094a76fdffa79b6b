/*
 * Shows a text-input dialog for editing the global surge multiplier, backed by
 * SurgeDialogViewModel. The stored multiplier flows in through currentMultiplier and seeds the
 * input. Confirmed text is checked here before it goes to the view model. Events from the view
 * model either close the dialog or set the error text it shows.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import midanix.ridemeter.R
import midanix.ridemeter.common.settingdialog.SettingDialog
import midanix.ridemeter.common.settingdialog.SettingDialogConfig
import midanix.ridemeter.common.settingdialog.SettingDialogEvent
import midanix.ridemeter.repository.DataStoreRepository

@Composable
fun SurgeDialog(
    onDismiss: () -> Unit,
    viewModel: SurgeDialogViewModel =
        viewModel(
            factory = SurgeDialogViewModel.Factory(DataStoreRepository.getInstance()),
        ),
) {
    val currentMultiplier by viewModel.currentMultiplier.collectAsState()
    // Local composition state: it survives recomposition, is written both by the checks below and
    // by the event collector, and resets when the dialog leaves the composition.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on the view model, so collection starts once and restarts only if a different instance
    // is passed in.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is SettingDialogEvent.SettingSaved -> {
                    errorMessage = null
                    onDismiss()
                }

                is SettingDialogEvent.DialogDismissed -> {
                    errorMessage = null
                    onDismiss()
                }

                is SettingDialogEvent.Error -> {
                    errorMessage = event.message
                }

                is SettingDialogEvent.ValidationError -> {
                    errorMessage = event.message
                }
            }
        }
    }

    // Nothing is drawn while the multiplier is null, which is its initial value before preferences
    // emit.
    currentMultiplier?.let { multiplier ->
        SettingDialog(
            config = SettingDialogConfig.TextInput<Float>(
                title = stringResource(R.string.surge_multiplier),
                onDismiss = viewModel::onDialogDismissed,
                initialValue = multiplier.toString(),
                label = stringResource(R.string.enter_surge_multiplier),
                keyboardType = KeyboardType.Number,
                onValueConfirmed = { newValue ->
                    val floatValue = newValue.toFloatOrNull()
                    if (floatValue != null) {
                        // Stricter than the view model's lower bound of 0: an entry of 0.5 parses
                        // but stops here and never reaches the view model.
                        if (floatValue < 1.0f) {
                            errorMessage = "Surge multiplier must be at least 1.0"
                        } else {
                            viewModel.onSettingValidatedAndSelected(floatValue)
                        }
                    } else {
                        // Reached when toFloatOrNull returns null, e.g. for empty text or "abc".
                        errorMessage = "Please enter a valid number"
                    }
                },
                errorMessage = errorMessage,
                resetButtonText = stringResource(R.string.reset_to_default),
                onResetClicked = viewModel::resetToDefault,
            ),
        )
    }
}
