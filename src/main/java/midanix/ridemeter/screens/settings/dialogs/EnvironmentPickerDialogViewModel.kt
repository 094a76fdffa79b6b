/*
 * Backs the environment picker by reading the selected environment from the repository's
 * preferences flow and writing a new choice through setEnvironment. The base class invokes
 * saveSetting, and Factory hands the repository to the constructor.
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
import midanix.ridemeter.models.Environment
import midanix.ridemeter.repository.DataStoreRepository

/**
 * currentEnvironment falls back to PRODUCTION when preferences or their selectedEnvironment are
 * null, and also before the first emission. WhileSubscribed(5000) keeps the upstream collected for
 * five seconds after the last collector leaves.
 */
class EnvironmentPickerDialogViewModel(
    private val dataStoreRepository: DataStoreRepository
) : BaseSettingDialogViewModel<Environment>() {

    // Expose current environment as StateFlow
    val currentEnvironment: StateFlow<Environment> =
        dataStoreRepository.userPreferencesFlow
            .map { it?.selectedEnvironment ?: Environment.PRODUCTION }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), Environment.PRODUCTION)

    // Available environments for the list
    val availableEnvironments = listOf(
        Environment.PRODUCTION,
        Environment.STAGING,
        Environment.LOCALHOST
    )

    override suspend fun saveSetting(value: Environment) {
        dataStoreRepository.setEnvironment(value)
    }

    class Factory(
        private val dataStoreRepository: DataStoreRepository
    ) : ViewModelProvider.Factory {
        /**
         * Returns this view model whatever modelClass is requested, through an unchecked cast to
         * T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return EnvironmentPickerDialogViewModel(dataStoreRepository) as T
        }
    }
}
