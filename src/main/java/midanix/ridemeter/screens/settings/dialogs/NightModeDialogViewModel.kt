/*
 * Holds the night-mode dialog's state and persistence: it exposes the stored night mode from the
 * repository's preferences flow as a state flow and writes a chosen value back through the
 * saveSetting override. A nested factory builds it around a given repository.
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

class NightModeDialogViewModel(
    private val dataStoreRepository: DataStoreRepository
) : BaseSettingDialogViewModel<Boolean?>() {

    /**
     * Null before the first preferences arrive or when they are null, which shows as the system
     * row; the upstream stays active 5 seconds after the last collector leaves.
     */
    val currentNightMode: StateFlow<Boolean?> = dataStoreRepository
        .userPreferencesFlow
        .map { it?.nightMode }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val availableNightModeValues = listOf(null, false, true)

    override suspend fun saveSetting(value: Boolean?) {
        dataStoreRepository.setNightMode(value)
    }

    class Factory(
        private val dataStoreRepository: DataStoreRepository
    ): ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return NightModeDialogViewModel(
                dataStoreRepository = dataStoreRepository
            ) as T
        }
    }
}
