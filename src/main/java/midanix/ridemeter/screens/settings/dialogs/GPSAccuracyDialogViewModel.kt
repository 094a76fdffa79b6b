package midanix.ridemeter.screens.settings.dialogs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import midanix.ridemeter.common.settingdialog.SettingDialogEvent
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseViewModel

class GPSAccuracyDialogViewModel(
    dataStoreRepository: DataStoreRepository,
    subscriptionRepository: SubscriptionRepository,
) : BaseViewModel<GPSAccuracyDialogUiState>(
        initialState = GPSAccuracyDialogUiState(),
        dataStoreRepository = dataStoreRepository,
        subscriptionRepository = subscriptionRepository,
    ) {
    override val testTag: String = "gps_accuracy_dialog"

    // Channel for handling dialog events
    private val _events = Channel<SettingDialogEvent>()
    /**
     * The channel has no buffer, so each send suspends until a collector receives. Each event goes
     * to only one collector.
     */
    val events: Flow<SettingDialogEvent> = _events.receiveAsFlow()

    // Current threshold value as StateFlow, will update when preferences change
    val currentThreshold: StateFlow<Int?> =
        dataStoreRepository.userPreferencesFlow
            .map { preferences ->
                preferences?.gpsAccuracyThreshold
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = null,
            )

    /**
     * Validates and selects a GPS accuracy threshold value
     */
    fun onSettingValidatedAndSelected(value: Int) {
        // Validate the input
        val validationError = validateSetting(value)
        if (validationError != null) {
            viewModelScope.launch {
                _events.send(SettingDialogEvent.ValidationError(validationError))
            }
            // Returning here keeps an out-of-range value from ever reaching saveSetting.
            return
        }

        // If validation passes, save the setting
        onSettingSelected(value)
    }

    private fun onSettingSelected(value: Int) {
        // SettingSaved is sent only if saveSetting returns without throwing.
        viewModelScope.launch {
            try {
                saveSetting(value)
                _events.send(SettingDialogEvent.SettingSaved)
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception carries no message.
                _events.send(SettingDialogEvent.Error(e.message ?: "Unknown error"))
            }
        }
    }

    /**
     * Signals that dialog was dismissed
     */
    fun onDialogDismissed() {
        viewModelScope.launch {
            _events.send(SettingDialogEvent.DialogDismissed)
        }
    }

    /**
     * Saves the GPS accuracy threshold setting to DataStore when Meter Pro is enabled
     */
    private suspend fun saveSetting(value: Int) {
        var write: Deferred<*>? = null
        executeIfMeterProEnabled(
            placement = "gps_accuracy_threshold_paywall",
        ) {
            // Save to DataStore - the currentThreshold flow will automatically update
            write = viewModelScope.async {
                // Runs in its own coroutine; saveSetting awaits it, so its errors reach the
                // caller.
                dataStoreRepository.setGPSAccuracyThreshold(value)
            }
        }
        write?.await()
    }

    /**
     * Validates the GPS accuracy threshold setting value
     * @param value The value to validate
     * @return null if valid, error message if invalid
     */
    private fun validateSetting(value: Int): String? {
        // Both bounds are inclusive: 10 and 50 pass, 9 and 51 fail.
        return when {
            value < 10 -> "GPS accuracy threshold cannot be less than 10 meters"
            value > 50 -> "GPS accuracy threshold cannot be more than 50 meters"
            else -> null
        }
    }

    class Factory(
        private val dataStoreRepository: DataStoreRepository,
        private val subscriptionRepository: SubscriptionRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds this view model.
            return GPSAccuracyDialogViewModel(dataStoreRepository, subscriptionRepository) as T
        }
    }
}
