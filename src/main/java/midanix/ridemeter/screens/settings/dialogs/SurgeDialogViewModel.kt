/*
 * Supplies the surge dialog with the stored multiplier and persists new values through
 * DataStoreRepository, plugging Float save and validation into BaseSettingDialogViewModel.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import midanix.ridemeter.common.settingdialog.BaseSettingDialogViewModel
import midanix.ridemeter.repository.DataStoreRepository

class SurgeDialogViewModel(
    private val dataStoreRepository: DataStoreRepository,
) : BaseSettingDialogViewModel<Float>() {
    /**
     * Null until preferences emit, or when they are null; upstream stays collected for 5 seconds
     * after the last subscriber leaves.
     */
    val currentMultiplier: StateFlow<Float?> =
        dataStoreRepository.userPreferencesFlow
            .map { prefs -> prefs?.surgeGlobalMultiplier }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    override suspend fun saveSetting(value: Float) {
        dataStoreRepository.setSurgeGlobalMultiplier(value)
    }

    /**
     * Accepts 0 to 10 inclusive, so 12 passes the dialog's own check but yields the exceed message
     * here.
     */
    override fun validateSetting(value: Float): String? {
        return when {
            value < 0f -> "Surge multiplier cannot be negative"
            value > 10f -> "Surge multiplier cannot exceed 10x"
            else -> null
        }
    }

    /**
     * Sends 1.0 straight to the base class, skipping the dialog's text parsing.
     */
    fun resetToDefault() {
        onSettingValidatedAndSelected(1.0f)
    }

    class Factory(
        private val dataStoreRepository: DataStoreRepository,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored; every call returns a SurgeDialogViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SurgeDialogViewModel(dataStoreRepository) as T
        }
    }
}
