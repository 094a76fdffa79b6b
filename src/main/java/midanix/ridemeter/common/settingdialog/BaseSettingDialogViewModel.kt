package midanix.ridemeter.common.settingdialog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Base class for ViewModels that manage setting dialogs.
 * 
 * This abstract [ViewModel] provides a common pattern for handling setting selections
 * and events in setting dialogs. It's designed to reduce boilerplate code for
 * ViewModels that need to:
 * 
 * - Manage setting selection state
 * - Handle setting validation
 * - Emit setting dialog events
 * - Save settings
 * 
 * **Event Handling:**
 * The base class manages setting selection events through a [SettingDialogEvent] channel.
 * 
 * **Key Features:**
 * - Centralized setting selection logic
 * - Built-in validation support
 * - Event emission for setting dialog interactions
 * - Protected [saveSetting] method for subclass implementation
 * 
 * **Usage Pattern:**
 * 1. Extend this class from your setting-specific ViewModel
 * 2. Implement [saveSetting] to handle the actual persistence
 * 3. Optionally override [validateSetting] for custom validation
 * 4. Use [onSettingValidatedAndSelected] in your Compose UI to validate and save setting values
 * 5. Observe [events] to handle setting dialogs
 * 
 * @param T The type of the setting value being selected and saved.
 * 
 * @see SettingDialogEvent
 */
abstract class BaseSettingDialogViewModel<T> : ViewModel() {

    /**
     * A rendezvous channel: send suspends until a collector takes the event. Events are not
     * replayed, and each one reaches only one collector.
     */
    private val _events = Channel<SettingDialogEvent>()
    val events: Flow<SettingDialogEvent> = _events.receiveAsFlow()

    /**
     * Saves the selected setting value. This method should be implemented by subclasses
     * to handle the actual saving of the selected setting.
     */
    protected abstract suspend fun saveSetting(value: T)

    /**
     * Optional validation method. Override this in subclasses to add validation logic.
     * Return a non-null error message if validation fails.
     */
    protected open fun validateSetting(value: T): String? = null

    /**
     * Handles the initial selection of a setting item.
     * It attempts to save the selected setting using the [saveSetting] method.
     * If successful, it sends [SettingDialogEvent.SettingSaved].
     * If an exception occurs during the save operation, it sends [SettingDialogEvent.Error].
     *
     * @param value The selected setting value.
     */
    fun onSettingSelected(value: T) {
        // The save runs in viewModelScope, so it is cancelled if the ViewModel is cleared before
        // it finishes.
        viewModelScope.launch {
            try {
                saveSetting(value)
                _events.send(SettingDialogEvent.SettingSaved)
            } catch (e: Exception) {
                // Exceptions with no message still produce an Error event, using the fallback
                // text.
                _events.send(SettingDialogEvent.Error(e.message ?: "Unknown error"))
            }
        }
    }

    /**
     * Called when the setting dialog is dismissed.
     * Sends a [SettingDialogEvent.DialogDismissed].
     */
    fun onDialogDismissed() {
        // send can suspend until the UI collects, so it runs in a coroutine and the caller is
        // never blocked.
        viewModelScope.launch {
            _events.send(SettingDialogEvent.DialogDismissed)
        }
    }

    /**
     * Handles the setting selection with validation.
     * Calls [validateSetting] first. If validation fails, sends [SettingDialogEvent.ValidationError].
     * If validation passes, proceeds with [onSettingSelected].
     *
     * @param value The selected setting value.
     */
    fun onSettingValidatedAndSelected(value: T) {
        // Validation runs synchronously, before any coroutine is launched.
        val error = validateSetting(value)
        if (error != null) {
            viewModelScope.launch {
                _events.send(SettingDialogEvent.ValidationError(error))
            }
            // Returning here keeps an invalid value from ever reaching saveSetting.
            return
        }
        onSettingSelected(value)
    }
}
