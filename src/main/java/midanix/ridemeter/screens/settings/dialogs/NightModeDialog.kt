/*
 * Shows a single-choice dialog for the night-mode setting with three rows (system, off, on), where
 * the value is a nullable Boolean and null is the system row. The view model's state flow supplies
 * the selected row. Picking a row or dismissing is passed to the view model. The dialog closes
 * itself only after the view model emits a saved, dismissed or error event; a validation error
 * leaves it open.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import midanix.ridemeter.R
import midanix.ridemeter.common.settingdialog.SelectionItem
import midanix.ridemeter.common.settingdialog.SettingDialog
import midanix.ridemeter.common.settingdialog.SettingDialogConfig
import midanix.ridemeter.common.settingdialog.SettingDialogEvent
import midanix.ridemeter.repository.DataStoreRepository

@Composable
fun NightModeDialog(
    onDismiss: () -> Unit,
    viewModel: NightModeDialogViewModel = viewModel(factory = NightModeDialogViewModel.Factory(DataStoreRepository.getInstance()))
) {
    val currentNightMode by viewModel.currentNightMode.collectAsState()

    // Keyed on the view model, so the event collector starts once and restarts only if a different
    // view model instance is passed in.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is SettingDialogEvent.SettingSaved -> onDismiss()
                is SettingDialogEvent.DialogDismissed -> onDismiss()
                is SettingDialogEvent.Error -> onDismiss()
                is SettingDialogEvent.ValidationError -> {}
            }
        }
    }

    // Create selection items
    val nightModeItems = viewModel.availableNightModeValues.map { value ->
        SelectionItem(
            value = value,
            title = when (value) {
                null -> stringResource(R.string.system)
                false -> stringResource(R.string.off)
                true -> stringResource(R.string.on)
            }
        )
    }

    SettingDialog(
        config = SettingDialogConfig.ListSelection(
            title = stringResource(R.string.night_mode),
            onDismiss = viewModel::onDialogDismissed,
            items = nightModeItems,
            selectedItem = currentNightMode,
            onItemSelected = viewModel::onSettingSelected,
            isItemEqual = { a, b -> a == b }
        )
    )
}
