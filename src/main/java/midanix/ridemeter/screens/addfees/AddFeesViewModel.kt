package midanix.ridemeter.screens.addfees

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import midanix.ridemeter.common.currency.CurrencyUtil
import java.util.Currency
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.models.Trip
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.FareRepository
import midanix.ridemeter.repository.FeeLineItemRepository
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.ridingv2.EstimateRidingRepository
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import midanix.ridemeter.screens.ridingv2.MidRideFeeRepository
import midanix.ridemeter.sql.SqliteUtils

/**
 * Quick fees (kept on the device) and the fees of one target: a saved trip (tripId, through the
 * server), the ride in progress (incomingMode, through its MidRideFeeRepository), or, with neither,
 * the custom fare being edited (FareRepository's current edit). AddFeesCombinedFlow builds the state.
 */
class AddFeesViewModel(
    private val tripId: String?,
    private val incomingMode: RidingMode?,
    private val feeLineItemRepository: FeeLineItemRepository = FeeLineItemRepository.getInstance(),
    private val tripRepository: TripRepository = TripRepository.getInstance(),
    private val fareRepository: FareRepository = FareRepository.getInstance(),
    private val currencyRepository: CurrencyRepository = CurrencyRepository.getInstance(),
    private val sqliteUtils: SqliteUtils = SqliteUtils.getInstance(),
) : BaseViewModel<AddFeesViewState>(initialState = AddFeesViewState()) {
    override val testTag = "add_fees"

    private val midRideFeeRepository: MidRideFeeRepository? = when (incomingMode) {
        RidingMode.METER -> MeterRidingRepository.getInstance()
        RidingMode.ESTIMATE -> EstimateRidingRepository.getInstance()
        else -> null
    }
    private val isFareEdit = tripId == null && midRideFeeRepository == null

    // The quick fees as stored, so a tapped or edited QuickFee can be matched back to its item.
    var currentFeeLineItems: List<FeeLineItem> = emptyList()

    var fareCurrency: String = currencyRepository.currency.value.currencyCode
        private set

    // Fees being added to the trip, by a temporary id, until the server's trip arrives.
    private val _pendingAddOperations = MutableStateFlow<Map<String, TripFee>>(emptyMap())

    // Ids of trip fees whose removal is under way.
    internal val _pendingRemoveOperations = MutableStateFlow<Set<String>>(emptySet())

    init {
        // Order matters: AddFeesCombinedFlow reads the values by position.
        val flows: Array<Flow<*>> = arrayOf(
            feeLineItemRepository.getAllFeeLineItems(),
            currencyRepository.currency,
            if (isFareEdit) fareRepository.currentFareEditFlow else flowOf(null),
            tripId?.let { sqliteUtils.getTripFlow(it) } ?: flowOf(null),
            midRideFeeRepository?.midRideFees ?: flowOf(null),
            AddFeesRideServiceFlow(dataStoreRepository.userPreferencesFlow),
            AddFeesFareFlow(dataStoreRepository.userPreferencesFlow),
            _pendingAddOperations,
            _pendingRemoveOperations,
        )
        AddFeesCombinedFlow(flows, this).launchIn(viewModelScope)
    }

    /**
     * The currency fees are shown and added in: the edited fare's, the trip's, the ride's fare's,
     * and else the driver's.
     */
    fun getFareCurrency(selectedFare: Fare?, fareFees: Fare?, trip: Trip?, userPrefCurrency: Currency): String {
        val currency = selectedFare?.currencyCode
            ?: trip?.fareInfo?.currencyCode
            ?: fareFees?.currencyCode
            ?: userPrefCurrency.currencyCode
        fareCurrency = currency
        return currency
    }

    private fun feeLineItemOf(quickFee: QuickFee): FeeLineItem? = currentFeeLineItems.firstOrNull {
        it.name == quickFee.memo && CurrencyUtil.convertToDouble(it.currency, it.unitAmount) == quickFee.dollarAmount
    }

    fun onBackPressed() {
        navigateBack()
    }

    // --- Adding and removing fees on the target ---

    fun onQuickFeeTapped(fee: QuickFee) {
        executeIfMeterProEnabled(placement = "add_fees_paywall") {
            val price = fee.dollarAmount.toFloat()
            when {
                tripId != null -> addFeeToTrip(tripId, fee)
                midRideFeeRepository != null -> midRideFeeRepository.addMidRideFee(fee.memo, price)
                else -> feeLineItemOf(fee)?.let { item ->
                    // Each use gets its own id, so one of two equal fees can be removed.
                    fareRepository.updateCurrentFareEdit {
                        it.copy(fees = (it.fees ?: emptyList()) + item.copy(id = UUID.randomUUID().toString()))
                    }
                }
            }
        }
    }

    private fun addFeeToTrip(tripId: String, fee: QuickFee) {
        val pendingId = UUID.randomUUID().toString()
        _pendingAddOperations.update {
            it + (pendingId to TripFee(pendingId, fee.memo, fee.dollarAmount, fee.formattedAmount, isBeingAdded = true))
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The repository stores the trip the server returns, which brings the fee in.
                val result = tripRepository.addFeeToTrip(tripId, fee.memo, fee.dollarAmount.toFloat(), taxable = false, isTip = false)
                if (result.isFailure) sendNetworkErrorToast()
            } finally {
                _pendingAddOperations.update { it - pendingId }
            }
        }
    }

    fun onRemoveTripFee(feeId: String) {
        when {
            tripId != null -> {
                _pendingRemoveOperations.update { it + feeId }
                viewModelScope.launch(Dispatchers.IO) {
                    if (tripRepository.removeFeeFromTrip(tripId, feeId).isFailure) {
                        _pendingRemoveOperations.update { it - feeId }
                        sendNetworkErrorToast()
                    }
                }
            }
            midRideFeeRepository != null -> midRideFeeRepository.removeMidRideFee(feeId)
            else -> fareRepository.updateCurrentFareEdit { fare ->
                fare.copy(fees = fare.fees?.filter { it.id != feeId })
            }
        }
    }

    // --- Quick fees ---

    fun onAddNewFeeTapped() {
        updateUiState { it.copy(activeDialog = AddFeesDialog.EditQuickFeeDialog(null, "", 0L)) }
    }

    fun onQuickFeeLongPressed(fee: QuickFee) {
        val amountMinorUnits = CurrencyUtil.convertToInteger(fareCurrency, fee.dollarAmount.toFloat())
        updateUiState { it.copy(activeDialog = AddFeesDialog.EditQuickFeeDialog(fee, fee.memo, amountMinorUnits)) }
    }

    private fun updateEditDialog(update: (AddFeesDialog.EditQuickFeeDialog) -> AddFeesDialog.EditQuickFeeDialog) {
        updateUiState { state ->
            val dialog = state.activeDialog as? AddFeesDialog.EditQuickFeeDialog ?: return@updateUiState state
            state.copy(activeDialog = update(dialog))
        }
    }

    fun onDialogMemoChanged(memo: String) = updateEditDialog { it.copy(memo = memo) }

    fun onDialogAmountChanged(amountMinorUnits: Long) = updateEditDialog { it.copy(amountMinorUnits = amountMinorUnits) }

    /**
     * Saves the dialog's quick fee: a new item, or the edited one under its own id.
     */
    fun onDialogSaveClicked() {
        val dialog = uiState.value.activeDialog as? AddFeesDialog.EditQuickFeeDialog ?: return
        if (dialog.memo.isBlank() || dialog.amountMinorUnits <= 0) return
        updateEditDialog { it.copy(isLoading = true) }
        val existing = dialog.quickFee?.let { feeLineItemOf(it) }
        viewModelScope.launch(Dispatchers.IO) {
            if (existing != null) {
                feeLineItemRepository.updateItem(existing.copy(name = dialog.memo.trim(), unitAmount = dialog.amountMinorUnits))
            } else {
                feeLineItemRepository.insertItem(
                    FeeLineItem(
                        id = UUID.randomUUID().toString(),
                        name = dialog.memo.trim(),
                        currency = fareCurrency,
                        unitAmount = dialog.amountMinorUnits,
                    ),
                )
            }
            onDialogDismissed()
        }
    }

    fun onDialogDeleteClicked() {
        val fee = (uiState.value.activeDialog as? AddFeesDialog.EditQuickFeeDialog)?.quickFee ?: return
        updateUiState { it.copy(activeDialog = AddFeesDialog.DeleteConfirmationDialog(fee)) }
    }

    fun onDeleteConfirmed() {
        val dialog = uiState.value.activeDialog as? AddFeesDialog.DeleteConfirmationDialog ?: return
        val item = feeLineItemOf(dialog.quickFee)
        updateUiState { it.copy(activeDialog = dialog.copy(isLoading = true)) }
        viewModelScope.launch(Dispatchers.IO) {
            item?.let { feeLineItemRepository.deleteItem(it) }
            onDialogDismissed()
        }
    }

    fun onDialogDismissed() {
        updateUiState { it.copy(activeDialog = null) }
    }

    class Factory(
        private val tripId: String?,
        private val incomingMode: RidingMode?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AddFeesViewModel(tripId = tripId, incomingMode = incomingMode) as T
    }
}
