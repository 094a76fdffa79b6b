/*
 * Backs the custom feedback dialog. On creation it pre-fills the UI state's name and email from
 * the current profile. submitFeedback then checks the message, sends it to Sentry as user feedback
 * and reports the result as a one-shot event on events, which the UI collects. Dismissal goes
 * through the same event stream.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import io.sentry.Sentry
import io.sentry.protocol.Feedback
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import midanix.ridemeter.common.settingdialog.SettingDialogEvent
import midanix.ridemeter.models.Profile
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.screens.base.BaseViewModel

class CustomFeedbackDialogViewModel(
    private val profileRepository: ProfileRepository,
) : BaseViewModel<CustomFeedbackDialogUiState>(CustomFeedbackDialogUiState()) {

    override val testTag = "custom_feedback_dialog"

    /**
     * The channel is created with no capacity, so each send waits inside viewModelScope until a
     * collector takes the event, and receiveAsFlow delivers each event to only one collector.
     */
    private val _events = Channel<SettingDialogEvent>()
    val events: Flow<SettingDialogEvent> = _events.receiveAsFlow()

    init {
        viewModelScope.launch {
            // Reads the profile once, so later profile changes do not update the pre-filled
            // fields. A null profile leaves both fields empty.
            val user: Profile? = profileRepository.user.value
            updateUiState { state ->
                state.copy(
                    userName = user?.full_name ?: "",
                    userEmail = user?.email ?: "",
                )
            }
        }
    }

    fun submitFeedback(
        name: String,
        email: String,
        message: String,
    ) {
        // Whitespace-only text counts as blank, so "   " raises a ValidationError and nothing is
        // sent.
        if (message.isBlank()) {
            viewModelScope.launch {
                _events.send(SettingDialogEvent.ValidationError("Message cannot be empty"))
            }
            return
        }
        viewModelScope.launch {
            try {
                val feedback =
                    Feedback(message).apply {
                        // A blank name or email becomes null, so the feedback leaves that field
                        // out instead of sending empty text.
                        this.name = name.ifBlank { null }
                        this.contactEmail = email.ifBlank { null }
                    }
                Sentry.captureFeedback(feedback)
                _events.send(SettingDialogEvent.SettingSaved)
            } catch (e: Exception) {
                _events.send(SettingDialogEvent.Error(e.message ?: "Failed to submit feedback"))
            }
        }
    }

    fun onDialogDismissed() {
        viewModelScope.launch {
            _events.send(SettingDialogEvent.DialogDismissed)
        }
    }

    class Factory(
        private val profileRepository: ProfileRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CustomFeedbackDialogViewModel(profileRepository) as T
    }
}
