/*
 * Shows the currency picker as a list-selection setting dialog: the checked row follows the view
 * model's selected-currency state flow, and dismissals and row picks are forwarded to the model. A
 * coroutine collects the model's event stream and calls onDismiss after a save, a dismissal or an
 * error, while validation errors leave the dialog open.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import midanix.ridemeter.R
import midanix.ridemeter.common.settingdialog.SettingDialog
import midanix.ridemeter.common.settingdialog.SettingDialogConfig
import midanix.ridemeter.common.settingdialog.SettingDialogEvent
import midanix.ridemeter.repository.CurrencyRepository

/**
 * The default model comes from viewModel, so it is kept in the current ViewModelStoreOwner and
 * reused across recompositions; the factory is used only on first creation.
 */
@Composable
fun CurrencySelectionDialog(
    onDismiss: () -> Unit,
    model: CurrencySelectionViewModel = viewModel(
        factory = CurrencySelectionViewModel.Factory(
            currencyRepository = CurrencyRepository.getInstance(),
        ),
    ),
) {
    val selectedCurrency by model.selectedCurrency.collectAsState()

    // Handle events that should close the dialog
    LaunchedEffect(model) {
        // Keyed on model, the collection restarts only when a different model instance is passed.
        model.events.collect { event ->
            when (event) {
                is SettingDialogEvent.SettingSaved -> onDismiss()
                is SettingDialogEvent.DialogDismissed -> onDismiss()
                is SettingDialogEvent.Error -> onDismiss() // Dismiss on error too
                is SettingDialogEvent.ValidationError -> { /* Keep dialog open for validation errors */ }
            }
        }
    }

    // Rows are matched to the selection by currency code, so a Currency for the same code counts
    // as selected even if it is another object.
    SettingDialog(
        config = SettingDialogConfig.ListSelection(
            title = stringResource(R.string.select_currency),
        onDismiss = model::onDialogDismissed,
            items = model.availableCurrencies,
            selectedItem = selectedCurrency,
        onItemSelected = model::onSettingSelected,
            isItemEqual = { a, b -> a.currencyCode == b.currencyCode },
        ),
    )
}
