/*
 * Shows a list-selection dialog for choosing kilometers or miles, using a view model built from
 * the shared DataStore and subscription repositories. The selected row follows the view model's
 * current-unit flow, and each tap goes to its onSettingSelected. The dialog closes only when the
 * view model emits a saved, dismissed or error event, which this composable forwards to onDismiss.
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
import midanix.ridemeter.repository.SubscriptionRepository

@Composable
fun DistanceUnitDialog(
    onDismiss: () -> Unit,
    viewModel: DistanceUnitDialogViewModel = viewModel(
        factory = DistanceUnitDialogViewModel.Factory(
            DataStoreRepository.getInstance(),
            SubscriptionRepository.getInstance()
        )
    )
) {
    // Keyed on the view model, so collection restarts only if a different instance is passed, and
    // it is cancelled when the dialog leaves composition.
    LaunchedEffect(viewModel) {
        // A ValidationError does not call onDismiss, so the dialog stays open.
        viewModel.events.collect { event ->
            when (event) {
                is SettingDialogEvent.SettingSaved -> onDismiss()
                is SettingDialogEvent.DialogDismissed -> onDismiss()
                is SettingDialogEvent.Error -> onDismiss()

                is SettingDialogEvent.ValidationError -> Unit // Do nothing
            }
        }
    }

    // The list starts from the StateFlow's current value, which is MILES until preferences arrive.
    val currentDistanceUnit by viewModel.currentDistanceUnit.collectAsState()

    val config = SettingDialogConfig.ListSelection(
        title = stringResource(R.string.distance_unit),
        onDismiss = viewModel::onDialogDismissed,
        items = viewModel.availableDistanceUnits.map { unit ->
            SelectionItem(
                value = unit,
                title = when (unit) {
                    // This when has no else branch, so any new DistanceUnit value needs a label
                    // here before this compiles.
                    DistanceUnit.KILOMETERS -> stringResource(R.string.kilometers)
                    DistanceUnit.MILES -> stringResource(R.string.miles)
                }
            )
        },
        selectedItem = currentDistanceUnit,
        onItemSelected = viewModel::onSettingSelected,
        isItemEqual = { a, b -> a == b }
    )

    SettingDialog(
        config = config,
    )

}
