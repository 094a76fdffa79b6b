/*
 * Shows the environment picker as a list-selection dialog whose view model is built from the
 * shared DataStoreRepository. The current choice is collected as state, and the list items come
 * from the model's fixed list. Picks and dismissals go to the model, and the dialog closes only
 * when the model emits an event back.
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
fun EnvironmentPickerDialog(
    onDismiss: () -> Unit,
    model: EnvironmentPickerDialogViewModel = viewModel(
        factory = EnvironmentPickerDialogViewModel.Factory(
            DataStoreRepository.getInstance()
        )
    )
) {
    val currentEnvironment by model.currentEnvironment.collectAsState()

    // Keyed on model, so there is one collector per model instance. Saved, dismissed and error
    // events all call onDismiss, while a validation error leaves the dialog open.
    LaunchedEffect(model) {
        model.events.collect { event ->
            when (event) {
                is SettingDialogEvent.SettingSaved -> onDismiss()
                is SettingDialogEvent.DialogDismissed -> onDismiss()
                is SettingDialogEvent.Error -> onDismiss()
                is SettingDialogEvent.ValidationError -> {}
            }
        }
    }

    // Each item's value is the Environment itself and its title is displayName; the third argument
    // is passed as null.
    val selectionItems = model.availableEnvironments.map { environment ->
        SelectionItem(
            value = environment,
            title = environment.displayName,
            null
        )
    }

    // Because isItemEqual uses ==, the item equal to currentEnvironment is the one shown as
    // selected.
    SettingDialog(
        config = SettingDialogConfig.ListSelection(
            title = stringResource(R.string.environment),
            onDismiss = model::onDialogDismissed,
            items = selectionItems,
            selectedItem = currentEnvironment,
            onItemSelected = model::onSettingSelected,
            isItemEqual = { a, b -> a == b }
        )
    )
}
