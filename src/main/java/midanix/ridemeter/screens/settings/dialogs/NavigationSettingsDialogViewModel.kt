/*
 * Exposes the stored navigation preferences as a single NavigationSettings snapshot for a settings
 * dialog, and writes changes back to DataStoreRepository. Reads go from userPreferencesFlow
 * through a mapping into a StateFlow. Writes go through the per-field suspend update functions,
 * each forwarding to one repository setter. A new value reaches currentSettings only when the
 * repository flow emits again. The Factory exists because the view model needs the repository as a
 * constructor argument.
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
import midanix.ridemeter.models.AudioGuidance
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.repository.DataStoreRepository

class NavigationSettingsDialogViewModel(private val dataStoreRepository: DataStoreRepository) :
    BaseSettingDialogViewModel<NavigationSettings>() {

    /**
     * A null preferences object, or any null field, falls back to METER, the
     * voice-alerts-and-guidance value, and false for both flags. The same values seed the
     * StateFlow before the first emission. WhileSubscribed(5000L) keeps collecting for 5 seconds
     * after the last subscriber leaves, so a quick resubscribe does not restart the upstream flow.
     */
    val currentSettings: StateFlow<NavigationSettings> = dataStoreRepository.userPreferencesFlow.map { preferences ->
        NavigationSettings(
            defaultNavigationApp = preferences?.defaultNavigationApp ?: NavigationApp.METER,
            audioGuidance = preferences?.navigationMuteState ?: AudioGuidance.VOICE_ALERTS_AND_GUIDANCE.value,
            isBluetoothEnabled = preferences?.isNavigationBluetoothEnabled ?: false,
            defaultToNavigation = preferences?.defaultToNavigation ?: false,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000L),
        NavigationSettings(NavigationApp.METER, AudioGuidance.VOICE_ALERTS_AND_GUIDANCE.value, false, false),
    )

    suspend fun updateDefaultNavigationApp(navigationApp: NavigationApp) {
        dataStoreRepository.setDefaultNavigationApp(navigationApp)
    }

    /**
     * The Int is stored as the navigation mute state and is read back as audioGuidance in
     * currentSettings.
     */
    suspend fun updateAudioGuidance(audioGuidance: Int) {
        dataStoreRepository.setNavigationMuteState(audioGuidance)
    }

    suspend fun updateBluetoothEnabled(enabled: Boolean) {
        dataStoreRepository.setIsNavigationBluetoothEnabled(enabled)
    }

    suspend fun updateDefaultToNavigation(defaultToNav: Boolean) {
        dataStoreRepository.setDefaultToNavigation(defaultToNav)
    }

    // Each setting is stored on its own through the update functions.
    override suspend fun saveSetting(value: NavigationSettings) {
    }

    /**
     * Ignores modelClass and always builds this view model, so the unchecked cast holds only when
     * this type is requested.
     */
    class Factory(private val dataStoreRepository: DataStoreRepository) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return NavigationSettingsDialogViewModel(dataStoreRepository) as T
        }
    }
}
