/*
 * Holds the editing state for one custom fare. Each editable field lives in its own
 * MutableStateFlow, seeded from the fare at construction and replaced by the on…Changed handlers.
 * In init the fare is registered as the repository's current edit, a background load decides
 * whether deleting is allowed, and every field flow, the repository's edit flow and the pro flag
 * are combined into transformEditCustomFare for as long as the view model lives. Saving reads the
 * flows and UI state, turns minor units back into decimal amounts, checks tier order and writes
 * through performSave behind a spinner dialog. Back navigation and deletion each go through a
 * dialog stored in the UI state's generalAlertDialog slot.
 */
package midanix.ridemeter.screens.editcustomfare

import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combineTransform
import midanix.ridemeter.AddFeesScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.models.DistanceTier
import midanix.ridemeter.models.Fare
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.FareRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.StringWrapper

class EditCustomFareViewModel(
    internal val fare: Fare,
    internal val fareRepository: FareRepository,
    private val currencyRepository: CurrencyRepository
) : BaseViewModel<EditCustomFareUiState>(EditCustomFareUiState.fromFare(fare, currencyRepository)) {

    override val testTag: String = "edit_custom_fare"

    /**
     * Uses the fare's own currency when it has one, otherwise the repository's current currency;
     * it is fixed at construction so every conversion below, in both directions, uses the same
     * code.
     */
    internal val currencyCode: String = fare.currencyCode ?: currencyRepository.currency.value.currencyCode

    private val fareNameFlow = MutableStateFlow(fare.displayName ?: "")
    /**
     * Money flows hold integer minor units converted by CurrencyUtil; they are converted back with
     * convertToDouble only when saving or building tiers.
     */
    private val pricePerMinuteFlow = MutableStateFlow(CurrencyUtil.convertToInteger(currencyCode, fare.minuteRate))
    private val baseFareFlow = MutableStateFlow(CurrencyUtil.convertToInteger(currencyCode, fare.base))
    private val extraFeesFlow = MutableStateFlow(CurrencyUtil.convertToInteger(currencyCode, fare.safeRideFee))
    private val minimumFareFlow = MutableStateFlow(CurrencyUtil.convertToInteger(currencyCode, fare.minimumFare))

    private val pricePerDistanceFlow = MutableStateFlow(CurrencyUtil.convertToInteger(currencyCode, fare.distanceRate))
    /**
     * Kept as nullable text because it mirrors a text field, but proceedWithSave reads the tax
     * rate from taxRateField in the UI state, not from this flow.
     */
    private val taxRateFlow = MutableStateFlow<String?>(fare.taxRate.toString())
    private val minimumFareEnabledFlow = MutableStateFlow(fare.minimumFareEnabled)
    /**
     * A fare with null tiers starts with an empty list, so the tier handlers never deal with null.
     */
    private val distanceTiersFlow = MutableStateFlow(fare.distanceTiers ?: emptyList())

    init {
        // Registered before the combine below subscribes to currentFareEditFlow, and
        // onBackNavigation's dirty check works against this edit.
        fareRepository.setCurrentFareEdit(fare)

        viewModelScope.launch {
            val fares = withContext(Dispatchers.IO) { loadAllCustomFares() }
            // The delete button is enabled only when a stored fare already has this id, so a fare
            // that was never saved cannot be deleted.
            val isSavedFare = fares.any { it.id == fare.id }
            updateUiState { it.copy(deleteButton = it.deleteButton.copy(enabled = isSavedFare)) }
        }

        viewModelScope.launch {
            // The flows differ in type, so they are combined as Any?; the values array arrives in
            // the same order as these arguments, which transformEditCustomFare depends on. The
            // empty collect only keeps the pipeline running until viewModelScope is cancelled.
            combineTransform<Any?, Unit>(
                fareNameFlow,
                pricePerMinuteFlow,
                baseFareFlow,
                extraFeesFlow,
                minimumFareFlow,
                pricePerDistanceFlow,
                taxRateFlow,
                minimumFareEnabledFlow,
                distanceTiersFlow,
                fareRepository.currentFareEditFlow,
                subscriptionRepository.isMeterProEnabled
            ) { values ->
                transformEditCustomFare(values, this@EditCustomFareViewModel)
            }.collect {}
        }
    }

    fun onFareNameChanged(newName: String) {
        fareNameFlow.value = newName
    }

    fun onPricePerMinuteChanged(newCostMinorUnits: Long) {
        pricePerMinuteFlow.value = newCostMinorUnits
    }

    fun onBaseFareChanged(newCostMinorUnits: Long) {
        baseFareFlow.value = newCostMinorUnits
    }

    fun onExtraFeesChanged(newCostMinorUnits: Long) {
        extraFeesFlow.value = newCostMinorUnits
    }

    fun onMinimumFareChanged(newCostMinorUnits: Long) {
        minimumFareFlow.value = newCostMinorUnits
    }

    fun onPricePerDistanceChanged(newCostMinorUnits: Long) {
        pricePerDistanceFlow.value = newCostMinorUnits
    }

    fun onAddDistanceTierClicked() {
        val previousTiers = distanceTiersFlow.value
        // With no tiers the new tier starts at 5; after a last threshold of 10 it starts at 15.
        val lastThreshold = previousTiers.lastOrNull()?.threshold ?: 0f
        // A new tier's rate defaults to the current per-distance price, converted from minor units
        // to a decimal amount.
        val defaultRate = CurrencyUtil.convertToDouble(currencyCode, pricePerDistanceFlow.value).toFloat()
        distanceTiersFlow.value = previousTiers + DistanceTier(lastThreshold + 5f, defaultRate)
    }

    fun onDistanceTierThresholdChanged(index: Int, value: Float) {
        // A modified copy is assigned rather than changing the list in place, so the StateFlow
        // receives a new value and emits. An out-of-range index is ignored, and thresholds are not
        // checked for order until save.
        val currentList = distanceTiersFlow.value.toMutableList()
        if (index in currentList.indices) {
            currentList[index] = currentList[index].copy(threshold = value)
            distanceTiersFlow.value = currentList
        }
    }

    fun onDistanceTierRateChanged(index: Int, valueMinorUnits: Long) {
        // The rate arrives in minor units but is stored in the tier as a decimal float.
        val newRate = CurrencyUtil.convertToDouble(currencyCode, valueMinorUnits).toFloat()
        val currentList = distanceTiersFlow.value.toMutableList()
        if (index in currentList.indices) {
            currentList[index] = currentList[index].copy(rate = newRate)
            distanceTiersFlow.value = currentList
        }
    }

    fun onDeleteDistanceTierClicked(index: Int) {
        val currentTiers = distanceTiersFlow.value.toMutableList()
        if (index in currentTiers.indices) {
            currentTiers.removeAt(index)
            distanceTiersFlow.value = currentTiers
        }
    }

    fun onTaxRateChanged(newRate: String?) {
        taxRateFlow.value = newRate
    }

    fun toggleMinimumFareEnabled() {
        minimumFareEnabledFlow.value = !minimumFareEnabledFlow.value
    }

    fun onManageFeesClicked() {
        navigateToRoute(AddFeesScreenRoute(null, null))
    }

    override fun onBackNavigation() {
        // The repository decides whether the edit differs from what was loaded; a clean edit
        // leaves without a dialog.
        if (fareRepository.isEditedFareDirty()) {
            showDiscardChangesDialog()
        } else {
            super.onBackNavigation()
        }
    }

    /**
     * Save runs the full save path, including the paywall check for new fares; the dismiss button
     * discards the changes, and tapping outside only closes the dialog and stays on the screen.
     */
    private fun showDiscardChangesDialog() {
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.unsaved_changes,
                    messageRes = R.string.unsaved_changes_message,
                    isConfirmButtonDestructive = false,
                    isConfirmButtonVisible = true,
                    isDismissButtonVisible = true,
                    onDismissRequest = { dismissGeneralAlertDialog() },
                    confirmButtonStringRes = R.string.save,
                    onConfirmButtonTapped = { saveFare() },
                    dismissButtonStringRes = R.string.discard_changes,
                    onDismissButtonTapped = discardChangesAction(),
                    testTag = "edit_custom_fare_unsaved_changes_dialog"
                )
            )
        }
    }

    internal fun discardChanges() {
        // The shared edit is cleared before leaving, so the next edit session does not inherit
        // these changes.
        fareRepository.clearCurrentFareEdit()
        dismissGeneralAlertDialog()
        navigateBack()
    }

    fun saveFare() {
        viewModelScope.launch {
            val fares = withContext(Dispatchers.IO) { loadAllCustomFares() }
            // Custom fares are reloaded on each save instead of relying on the check in init.
            val isSavedFare = fares.any { it.id == fare.id }
            // Fares that already exist are saved without going through the paywall
            if (isSavedFare) {
                proceedWithSave()
                return@launch
            }
            // New fares go through executeIfMeterProEnabled under the custom_fare_paywall
            // placement; the extra condition holds only when at least one custom fare is already
            // stored.
            executeIfMeterProEnabled(
                additionalCondition = { fares.isNotEmpty() },
                placement = "custom_fare_paywall",
                action = { proceedWithSave() }
            )
        }
    }

    private fun proceedWithSave() {
        // The spinner is shown right away, before the coroutine starts, so every exit path below
        // has to dismiss it or replace it.
        showSavingDialog()

        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            // One snapshot of the UI state is used for both tiers and tax, so they come from the
            // same moment.
            val activeUiState = currentState

            // Tiers are built from the UI text fields, not from distanceTiersFlow; text that
            // cannot be parsed becomes 0.
            val rawTiers = activeUiState.distanceTiers.map { tierUi ->
                val threshold = tierUi.thresholdField.value.toFloatOrNull() ?: 0f
                val rateMinorUnits = tierUi.rateField.value.toLongOrNull() ?: 0L
                DistanceTier(threshold, CurrencyUtil.convertToDouble(currencyCode, rateMinorUnits).toFloat())
            }.sortedBy { it.threshold }

            // On invalid tiers the spinner is removed and a toast is shown; nothing is saved.
            if (!validateDistanceTiers(rawTiers)) {
                dismissGeneralAlertDialog()
                sendViewEffect(
                    BaseViewEffect.ShowToast(
                        StringWrapper.Resource(R.string.distance_tiers_must_increase),
                        Toast.LENGTH_LONG
                    )
                )
                return@launch
            }

            val currentFareEdit = fareRepository.currentFareEdit

            // When the repository holds an edit, a copy of it is saved; otherwise the
            // constructor's fare object is changed in place through apply.
            var fareToSave: Fare =
                if (currentFareEdit != null) {
                    currentFareEdit.copy(
                        displayName = fareNameFlow.value,
                        minuteRate = CurrencyUtil.convertToDouble(currencyCode, pricePerMinuteFlow.value).toFloat(),
                        base = CurrencyUtil.convertToDouble(currencyCode, baseFareFlow.value).toFloat(),
                        safeRideFee = CurrencyUtil.convertToDouble(currencyCode, extraFeesFlow.value).toFloat(),
                        minimumFare = CurrencyUtil.convertToDouble(currencyCode, minimumFareFlow.value).toFloat(),
                        distanceRate = CurrencyUtil.convertToDouble(currencyCode, pricePerDistanceFlow.value).toFloat(),
                        taxRate = activeUiState.taxRateField.value.toFloatOrNull() ?: 0f,
                        minimumFareEnabled = minimumFareEnabledFlow.value,
                        currencyCode = currencyCode,
                        distanceTiers = rawTiers
                    )
                } else {
                    fare.apply {
                        displayName = fareNameFlow.value
                        minuteRate = CurrencyUtil.convertToDouble(this@EditCustomFareViewModel.currencyCode, pricePerMinuteFlow.value).toFloat()
                        base = CurrencyUtil.convertToDouble(this@EditCustomFareViewModel.currencyCode, baseFareFlow.value).toFloat()
                        safeRideFee = CurrencyUtil.convertToDouble(this@EditCustomFareViewModel.currencyCode, extraFeesFlow.value).toFloat()
                        minimumFare = CurrencyUtil.convertToDouble(this@EditCustomFareViewModel.currencyCode, minimumFareFlow.value).toFloat()
                        distanceRate = CurrencyUtil.convertToDouble(this@EditCustomFareViewModel.currencyCode, pricePerDistanceFlow.value).toFloat()
                        taxRate = activeUiState.taxRateField.value.toFloatOrNull() ?: 0f
                        minimumFareEnabled = minimumFareEnabledFlow.value
                        // The qualifier is needed because both Fare and this view model have a
                        // currencyCode.
                        this.currencyCode = this@EditCustomFareViewModel.currencyCode
                        distanceTiers = rawTiers
                    }
                }
            // On failure the spinner is dismissed and the exception is rethrown to the handler
            // passed to launch; on success this block does not dismiss the dialog itself.
            try {
                withContext(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
                    performSave(fareToSave)
                }
            } catch (e: Exception) {
                dismissGeneralAlertDialog()
                throw e
            }
        }
    }

    private fun showSavingDialog() {
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.saving,
                    isLoadingSpinnerVisible = true,
                    onDismissRequest = {},
                    testTag = "edit_custom_fare_saving_dialog"
                )
            )
        }
    }

    /**
     * Thresholds must strictly increase across neighbouring pairs; an empty list or a single tier
     * always passes.
     */
    private fun validateDistanceTiers(tiers: List<DistanceTier>): Boolean =
        tiers
            .zipWithNext()
            .all { (first, second) -> second.threshold > first.threshold }

    /**
     * The dismiss button and tapping outside share the same action; only the confirm button
     * triggers deletion.
     */
    fun showDeleteConfirmationDialog() {
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.delete,
                    messageRes = R.string.are_you_sure_you_want_to_delete_fee,
                    isConfirmButtonDestructive = true,
                    isConfirmButtonVisible = true,
                    isDismissButtonVisible = true,
                    onDismissRequest = dismissDeleteConfirmationAction(),
                    confirmButtonStringRes = R.string.delete,
                    onConfirmButtonTapped = deleteFareAction(),
                    dismissButtonStringRes = R.string.cancel,
                    onDismissButtonTapped = dismissDeleteConfirmationAction(),
                    testTag = "edit_custom_fare_delete_confirmation_dialog"
                )
            )
        }
    }

    /**
     * The deleting spinner replaces the confirmation dialog before the work starts.
     */
    fun deleteFare() {
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.deleting,
                    isLoadingSpinnerVisible = true,
                    onDismissRequest = {},
                    testTag = "edit_custom_fare_deleting_dialog"
                )
            )
        }

        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            try {
                withContext(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
                    performDeleteFare()
                    // The edit is cleared only after performDeleteFare returns without throwing.
                    fareRepository.clearCurrentFareEdit()
                }
            } catch (e: Exception) {
                // As with saving, a failure removes the spinner and rethrows the exception to the
                // launch handler.
                dismissGeneralAlertDialog()
                throw e
            }
        }
    }

    /**
     * Ignores modelClass and always builds this view model from the repository singletons, so it
     * is suited only to requests for EditCustomFareViewModel.
     */
    class Factory(private val fare: Fare) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return EditCustomFareViewModel(fare, FareRepository.getInstance(), CurrencyRepository.getInstance()) as T
        }
    }
}
