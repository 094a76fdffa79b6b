/*
 * Keeps an editable copy of one fare's costs, tax rate, name, metric flag and fee selection, then
 * writes them back onto that fare and persists it. Each amount lives in a replay-one shared flow
 * that init seeds from the fare. Setters fed by focus changes or typed text push parsed floats
 * into those flows, and the display side reads them back as formatted strings. One-shot UI actions
 * travel through a rendezvous channel exposed as a flow. saveFare takes the latest value of every
 * flow with first(), copies currency and fees onto the fare, and calls persistFare on the IO
 * dispatcher.
 */
package midanix.ridemeter.custom_fare

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras

import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import midanix.ridemeter.common.util.Utils
import kotlinx.coroutines.flow.receiveAsFlow

import midanix.ridemeter.api.ApiService
import midanix.ridemeter.fees.FeeLineItemRepository
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.select_currency.CurrencyRepository

/**
 * The fare passed in is the object that saveFare mutates in place. The Factory below supplies
 * every other dependency from application-scoped getInstance calls.
 */
class EditCustomFareViewModel(
    application: Application,
    val fare: Fare,
    internal val dataStoreRepository: DataStoreRepository,
    internal val fareRepository: FareRepository,
    private val currencyRepository: CurrencyRepository,
    private val repository: FeeLineItemRepository,
    internal val supabaseRepository: SupabaseRealtimeRepository
) : AndroidViewModel(application) {

    val currency = currencyRepository.currency
    /**
     * All fee line items from the repository, from which the user toggles fees into selectedFees.
     */
    val getAllItems: Flow<List<FeeLineItem>> = repository.getAllItems()

    // Empty input counts as zero; unparsable input is reported and also counts as zero.
    private fun stringToFloat(string: String): Float {
        var f = 0f
        try {
            if (string.isNotEmpty()) {
                // Parsing follows Kotlin's toFloat, so "2.5" gives 2.5f while "2,5" throws and
                // ends up as 0f.
                f = string.toFloat()
            }
        } catch (e: NumberFormatException) {
            FirebaseAnalytics.getInstance(getApplication<Application>()).logEvent("number_format_exception", null)
        }
        return f
    }

    private val _displayName = MutableStateFlow<String?>(null)
    val displayName = _displayName.asStateFlow()

    fun setDisplayName(name: String) {
        _displayName.value = name
    }

    internal val _shouldShowLoading = MutableStateFlow(false)
    val shouldShowLoading = _shouldShowLoading.asStateFlow()

    /**
     * With replay = 1, saveFare's first() returns the last value at once instead of waiting for a
     * new one. The extra slot gives updateCost's non-suspending tryEmit room when a collector lags
     * behind.
     */
    private val _baseFareCost = MutableSharedFlow<Float>(replay = 1, extraBufferCapacity = 1)
    val baseFareCost = _baseFareCost.asSharedFlow().costStrings()

    /**
     * While the field has focus, only a clear effect is sent and the stored cost is left alone.
     * The typed text is parsed and emitted only when focus leaves. Sending is launched because a
     * rendezvous send suspends until a collector takes the effect.
     */
    fun setBaseFareCost(baseFareCostString: String, hasFocus: Boolean) {
        if (hasFocus) {
            viewModelScope.launch {
                _viewEffects.send(ViewEffects.ClearBaseFareCostOnFocus)
            }
        } else {
            viewModelScope.launch {
                _baseFareCost.emit(stringToFloat(baseFareCostString))
            }
        }
    }

    private val _extraFeesCost = MutableSharedFlow<Float>(replay = 1, extraBufferCapacity = 1)
    val extraFeesCost = _extraFeesCost.asSharedFlow().costStrings()

    fun setExtraFeesCost(extraFeesCostString: String, hasFocus: Boolean) {
        if (hasFocus) {
            viewModelScope.launch {
                _viewEffects.send(ViewEffects.ClearExtraFeesCostOnFocus)
            }
        } else {
            viewModelScope.launch {
                _extraFeesCost.emit(stringToFloat(extraFeesCostString))
            }
        }
    }

    private val _minimumFareCost = MutableSharedFlow<Float>(replay = 1, extraBufferCapacity = 1)
    val minimumFareCost =
        _minimumFareCost.asSharedFlow().costStrings()

    fun setMinimumFareCost(minimumFareCostString: String, hasFocus: Boolean) {
        if (hasFocus) {
            viewModelScope.launch {
                _viewEffects.send(ViewEffects.ClearMinimumFareCostOnFocus)
            }
        } else {
            viewModelScope.launch {
                _minimumFareCost.emit(stringToFloat(minimumFareCostString))
            }
        }
    }

    private val _distanceCost = MutableSharedFlow<Float>(replay = 1, extraBufferCapacity = 1)
    val distanceCost = _distanceCost.asSharedFlow().costStrings()

    fun setDistanceCost(distanceCostString: String, hasFocus: Boolean) {
        if (hasFocus) {
            viewModelScope.launch {
                _viewEffects.send(ViewEffects.ClearDistanceCostOnFocus)
            }
        } else {
            viewModelScope.launch {
                _distanceCost.emit(stringToFloat(distanceCostString))
            }
        }
    }

    private val _timeCost = MutableSharedFlow<Float>(replay = 1, extraBufferCapacity = 1)
    val timeCost = _timeCost.asSharedFlow().costStrings()

    fun setTimeCost(timeCostString: String, hasFocus: Boolean) {
        if (hasFocus) {
            viewModelScope.launch {
                _viewEffects.send(ViewEffects.ClearTimeCostOnFocus)
            }
        } else {
            viewModelScope.launch {
                _timeCost.emit(stringToFloat(timeCostString))
            }
        }
    }

    private val _taxRate = MutableSharedFlow<Float>(replay = 1, extraBufferCapacity = 1)
    /**
     * Unlike the cost flows, the tax rate is shown as a plain float string, for example 8.25f
     * becomes "8.25", with no currency formatting.
     */
    val taxRate = _taxRate.asSharedFlow().map { it.toString() }

    /**
     * This follows the same pattern as the cost setters, but the flag is named shouldClear and
     * decides between sending ClearTaxRate and storing the parsed rate.
     */
    fun setTaxRate(taxRateString: String, shouldClear: Boolean) {
        if (shouldClear) {
            viewModelScope.launch {
                _viewEffects.send(ViewEffects.ClearTaxRate)
            }
        } else {
            viewModelScope.launch {
                _taxRate.emit(stringToFloat(taxRateString))
            }
        }
    }

    private val _isMetric = MutableStateFlow(false)
    val isMetric = _isMetric.asStateFlow()

    fun setMetricEnabled(checked: Boolean) {
        _isMetric.value = checked
    }

    val isMinimumFareEnabled: Flow<Boolean> =
        dataStoreRepository.userPreferencesFlow.map { it.minimumFareKey ?: false }

    suspend fun setMinimumFareEnabled(checked: Boolean) {
        dataStoreRepository.setMinimumFareEnabled(checked)
    }

    sealed class ViewEffects {
        object ClearBaseFareCostOnFocus : ViewEffects()
        object ClearExtraFeesCostOnFocus : ViewEffects()
        object ClearMinimumFareCostOnFocus : ViewEffects()
        object ClearDistanceCostOnFocus : ViewEffects()
        object ClearTimeCostOnFocus : ViewEffects()
        object ClearTaxRate : ViewEffects()
        object GoBack : ViewEffects()
        object ShowNetworkToast : ViewEffects()
        object NavigateToManageSubscriptionScreen : ViewEffects()
    }

    /**
     * With RENDEZVOUS, each send waits for a receiver. Because receiveAsFlow hands each effect to
     * exactly one collector, two collectors would split the effects between them.
     */
    internal val _viewEffects = Channel<ViewEffects>(Channel.RENDEZVOUS)
    val viewEffects = _viewEffects.receiveAsFlow()

    /**
     * Seeding every flow is what lets saveFare's first() calls finish when the user saves without
     * editing a field; an unseeded flow would make that save suspend indefinitely.
     */
    init {
        _displayName.value = fare.displayName
        _isMetric.value = fare.metric
        viewModelScope.launch {
            _baseFareCost.emit(fare.base)
            _extraFeesCost.emit(fare.safeRideFee)
            _minimumFareCost.emit(fare.minimumFare)
            _distanceCost.emit(fare.distanceRate)
            _timeCost.emit(fare.minuteRate)
            _taxRate.emit(fare.taxRate)
        }
    }

    /**
     * Metric and name are copied synchronously, while the cost fields are written inside the
     * coroutine after each first() call. The fare therefore holds a mix of old and new values
     * until the coroutine finishes.
     */
    fun saveFare(toList: List<FeeLineItem>) {
        fare.metric = _isMetric.value
        fare.displayName = _displayName.value
        viewModelScope.launch {
            fare.base = _baseFareCost.first()
            fare.minuteRate = _timeCost.first()
            fare.safeRideFee = _extraFeesCost.first()
            fare.minimumFare = _minimumFareCost.first()
            fare.distanceRate = _distanceCost.first()
            fare.taxRate = _taxRate.first()
            fare.currencyCode = currencyRepository.currency.value.currencyCode
            fare.fees = toList
            // The save runs on the IO dispatcher, and ApiService's handler receives any exception
            // that persistFare throws there.
            withContext(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
                persistFare()
            }
        }
    }

    // EditCustomFareScreen (Compose): each field's text as typed, read on recomposition; an update
    // also feeds the cost flow that saveFare reads, and marks the edit dirty.
    private var dirty by mutableStateOf(false)
    /**
     * Raw text is kept apart from the parsed flows so partial input survives recomposition. For
     * example, typing "1." keeps "1." in the field while the flow holds 1.0f. Each field starts
     * from the fare's value through toString.
     */
    private var baseFareText by mutableStateOf(fare.base.toString())
    private var extraFeesText by mutableStateOf(fare.safeRideFee.toString())
    private var minimumFareText by mutableStateOf(fare.minimumFare.toString())
    private var distanceText by mutableStateOf(fare.distanceRate.toString())
    private var timeText by mutableStateOf(fare.minuteRate.toString())
    private var taxRateText by mutableStateOf(fare.taxRate.toString())

    /** The fees switched on for this fare, starting with the ones it already has. */
    val selectedFees = mutableStateListOf<FeeLineItem>().apply { addAll(fare.fees.orEmpty()) }

    fun isDirty(): Boolean = dirty

    fun getBaseFareCost(): String = baseFareText
    fun getExtraFeesCost(): String = extraFeesText
    fun getMinimumFareCost(): String = minimumFareText
    fun getDistanceCost(): String = distanceText
    fun getTimeCost(): String = timeText
    fun getTaxRate(): String = taxRateText

    fun updateBaseFareCost(value: String) { baseFareText = value; updateCost(_baseFareCost, value) }
    fun updateExtraFeesCost(value: String) { extraFeesText = value; updateCost(_extraFeesCost, value) }
    fun updateMinimumFareCost(value: String) { minimumFareText = value; updateCost(_minimumFareCost, value) }
    fun updateDistanceCost(value: String) { distanceText = value; updateCost(_distanceCost, value) }
    fun updateTimeCost(value: String) { timeText = value; updateCost(_timeCost, value) }
    fun updateTaxRate(value: String) { taxRateText = value; updateCost(_taxRate, value) }

    /**
     * Any update marks the edit dirty, even if the parsed value did not change. tryEmit does not
     * suspend, so this is safe to call straight from a UI callback, and text that cannot be parsed
     * still stores 0f.
     */
    private fun updateCost(cost: MutableSharedFlow<Float>, value: String) {
        dirty = true
        cost.tryEmit(stringToFloat(value))
    }

    /**
     * The switch marks the edit dirty and then defers to setMetricEnabled, which alone does not
     * set dirty.
     */
    fun onMetricSwitchChanged(checked: Boolean) {
        dirty = true
        setMetricEnabled(checked)
    }

    /** Fees on a fare are a Meter Pro feature, as in EditCustomFareFragment. */
    fun onFeeToggled(fee: FeeLineItem) {
        // When Meter Pro is off, the user is sent to the subscription screen and neither the
        // selection nor the dirty flag changes.
        if (!InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
            viewModelScope.launch { _viewEffects.send(ViewEffects.NavigateToManageSubscriptionScreen) }
            return
        }
        dirty = true
        // remove returns false when the fee is absent, so a single call toggles it. An absent fee
        // is added and a present one is dropped.
        if (!selectedFees.remove(fee)) selectedFees.add(fee)
    }

    /**
     * Saves a snapshot copy of the current selection, so later toggles do not change the list
     * already assigned to the fare.
     */
    fun saveFare() = saveFare(selectedFees.toList())

    class Factory(private val fare: Fare) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            // checkNotNull throws IllegalStateException when the extras carry no Application. The
            // modelClass argument is ignored and the result is cast unchecked to T.
            val app = checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
            @Suppress("UNCHECKED_CAST")
            return EditCustomFareViewModel(
                app, fare, DataStoreRepository.getInstance(app), FareRepository.getInstance(app),
                CurrencyRepository.getInstance(app), FeeLineItemRepository.getInstance(app),
                SupabaseRealtimeRepository.getInstance(),
            ) as T
        }
    }

    /** Each cost as the amount text its field shows. */
    private fun Flow<Float>.costStrings() = map { Utils.formatCurrency(it, getApplication<Application>()) }
}
