/*
 * Backs a dialog that lists remote config keys with their repository values, stored overrides and
 * effective values, and lets the user toggle, edit or clear overrides. It builds the list once on
 * creation. After each user action it writes through RemoteConfigRepository in viewModelScope and
 * then rebuilds the whole list, so uiState is replaced by a fresh read rather than patched
 * locally. Overrides are read from DataStoreRepository but written through RemoteConfigRepository.
 * Dismissal goes out as a one-shot event on a channel rather than as state.
 */
package midanix.ridemeter.screens.remoteconfigoverridedialog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import midanix.ridemeter.common.settingdialog.SettingDialogEvent
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.RemoteConfigRepository

class RemoteConfigOverrideDialogViewModel(
    private val dataStoreRepository: DataStoreRepository,
    private val remoteConfigRepository: RemoteConfigRepository,
) : ViewModel() {

    /**
     * A default Channel has no buffer, so each event goes to one collector, and send waits until
     * that collector takes it.
     */
    private val _events = Channel<SettingDialogEvent>()
    val events: Flow<SettingDialogEvent> = _events.receiveAsFlow()

    private val _uiState = MutableStateFlow(RemoteConfigOverrideDialogUiState())
    val uiState: StateFlow<RemoteConfigOverrideDialogUiState> = _uiState.asStateFlow()

    init {
        loadRemoteConfigValues()
    }

    private fun loadRemoteConfigValues() {
        viewModelScope.launch {
            val allDefaults = remoteConfigRepository.getAllRemoteConfigValues()
            // Each key's repository value is paired with its stored override, and isOverridden is
            // true only when an override string exists.
            val overrides = allDefaults.map { (key, value) ->
                val override = dataStoreRepository.getRemoteConfigOverride(key)
                // The effective value is read back through the typed getters rather than worked
                // out here from value and override.
                val effectiveValue = getEffectiveValue(key)
                
                RemoteConfigOverride(
                    key = key,
                    displayName = formatDisplayName(key),
                    currentValue = value,
                    overrideValue = override,
                    valueType = remoteConfigRepository.getValueType(key),
                    effectiveValue = effectiveValue,
                    isOverridden = override != null
                )
            }.sortedBy { it.displayName }

            // copy keeps every other state field and swaps in the freshly sorted list.
            _uiState.value = _uiState.value.copy(
                overrides = overrides
            )
        }
    }

    /**
     * Example: "max_ride_speed" becomes "Max Ride Speed". A double underscore leaves an empty
     * word, so "a__b" becomes "A  B".
     */
    private fun formatDisplayName(key: String): String {
        return key.split("_").joinToString(" ") { word ->
            word.replaceFirstChar { char ->
                if (char.isLowerCase()) char.titlecase() else char.toString()
            }
        }
    }

    /**
     * Turns each typed read into a string so all types display the same way, for example Long 5
     * becomes "5" and Boolean true becomes "true".
     */
    private fun getEffectiveValue(key: String): String {
        return when (remoteConfigRepository.getValueType(key)) {
            RemoteConfigValueType.BOOLEAN -> {
                val value = remoteConfigRepository.getBoolean(key).toString()
                value
            }
            RemoteConfigValueType.LONG -> {
                val value = remoteConfigRepository.getLong(key).toString()
                value
            }
            RemoteConfigValueType.DOUBLE -> {
                val value = remoteConfigRepository.getDouble(key).toString()
                value
            }
            RemoteConfigValueType.STRING -> {
                val value = remoteConfigRepository.getString(key)
                value
            }
        }
    }

    fun onOverrideToggled(key: String, newValue: Boolean) {
        viewModelScope.launch {
            when (remoteConfigRepository.getValueType(key)) {
                RemoteConfigValueType.BOOLEAN -> {
                    // If the toggle equals what getBoolean(key, true) returns, the override is
                    // removed. Otherwise "true" or "false" is stored. For example, when that value
                    // is false, switching on stores "true" and switching back off removes it.
                    val defaultValue = remoteConfigRepository.getBoolean(key, true)
                    if (newValue == defaultValue) {
                        // Going back to default, remove override
                        remoteConfigRepository.updateRemoteConfigOverride(key, null)
                    } else {
                        // Override with opposite of default
                        remoteConfigRepository.updateRemoteConfigOverride(key, newValue.toString())
                    }
                }
                else -> {
                    // For other types, the toggle means "enable and use current effective value"
                    if (newValue) {
                        // Turning on a non-boolean override stores the current effective value, so
                        // the shown value stays the same until the user edits it.
                        val currentValue = getEffectiveValue(key)
                        remoteConfigRepository.updateRemoteConfigOverride(key, currentValue)
                    } else {
                        remoteConfigRepository.updateRemoteConfigOverride(key, null)
                    }
                }
            }
            // The reload runs as its own coroutine after the write above has finished.
            loadRemoteConfigValues()
        }
    }

    fun onOverrideValueChanged(key: String, newValue: String) {
        viewModelScope.launch {
            // The string is stored as given and is not checked against the key's value type here.
            remoteConfigRepository.updateRemoteConfigOverride(key, newValue)
            loadRemoteConfigValues()
        }
    }

    fun onClearAllOverrides() {
        viewModelScope.launch {
            // Reading the keys and clearing them both run on the IO dispatcher. The reload only
            // starts after this block returns.
            withContext(Dispatchers.IO) {
                val keys = remoteConfigRepository.getAllRemoteConfigValues().keys
                remoteConfigRepository.clearAllRemoteConfigOverrides(keys)
            }
            loadRemoteConfigValues()
        }
    }

    fun onDialogDismissed() {
        viewModelScope.launch {
            _events.send(SettingDialogEvent.DialogDismissed)
        }
    }

    /**
     * modelClass is ignored and this ViewModel is always built with the singleton repositories.
     * The cast to T is unchecked.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return RemoteConfigOverrideDialogViewModel(
                dataStoreRepository = DataStoreRepository.getInstance(),
                remoteConfigRepository = RemoteConfigRepository.getInstance()
            ) as T
        }
    }
}
