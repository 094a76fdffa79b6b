/*
 * Holds the state for a settings dialog that edits a wait-time fee stored in currency minor units.
 * It checks a candidate value's sign and major-unit size against the current currency and writes
 * values through the data store. It also exposes the stored fee and currency code as StateFlows
 * scoped to viewModelScope, so the dialog formats input in the same currency used for the checks.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.common.settingdialog.BaseSettingDialogViewModel
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.DataStoreRepository

class WaitTimeFeeDialogViewModel(
        private val dataStoreRepository: DataStoreRepository,
        private val currencyRepository: CurrencyRepository
    ) : BaseSettingDialogViewModel<Long>() {

    class Factory(
        private val dataStoreRepository: DataStoreRepository,
        private val currencyRepository: CurrencyRepository
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because this factory builds this view model whatever modelClass is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return WaitTimeFeeDialogViewModel(
                dataStoreRepository, currencyRepository
            ) as T
        }
    }

    /**
     * Reads the repository's current currency at call time rather than collecting a flow. Returns
     * null when the value is acceptable, otherwise a message.
     */
    override fun validateSetting(value: Long): String? {
        // Get the current currency code directly from its value (not just the Flow)
        val currencyCode = currencyRepository.currency.value.currencyCode

        // Convert the minor units to major units (e.g., dollars/euros) and check
        val waitTimeRateAsDouble = CurrencyUtil.convertToDouble(currencyCode, value)

        // The negative check wins first. The ceiling applies to the converted major-unit amount,
        // so the same minor-unit count can pass or fail depending on the currency.
        return when {
            value < 0L -> "Wait time fee cannot be negative"
            waitTimeRateAsDouble > 1000.0 -> "Wait time fee seems unreasonably high"
            else -> null
        }
    }

    /**
     * Public entry point that returns exactly what validateSetting returns.
     */
    fun isValidValue(value: Long): String? {
        return validateSetting(value)
    }

    override suspend fun saveSetting(value: Long) {
        dataStoreRepository.setWaitTimeRateMinorUnits(value)
    }

    /**
     * Missing preferences map to 0, and 0 is shown until the first emission. Upstream collection
     * continues for 5 seconds after the last subscriber leaves.
     */
    val currentWaitTimeFeeInMinorUnits: StateFlow<Long> = dataStoreRepository.userPreferencesFlow.map { preferences ->
        preferences?.waitTimeRateMinorUnits ?: 0L
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = 0L
    )

    /**
     * Get current currency code as a StateFlow
     */
    val currencyCode: StateFlow<String> = currencyRepository.currency
        .map { currency -> currency.currencyCode }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = "USD"
        )


}
