/*
 * Holds sign-in screen state and sends one-off UI effects. A confirmation code counts as sent
 * whenever a confirmation email is stored. Effects go through a channel that the UI collects as a
 * flow. A back press first clears a stored email and emits GoBack only when none is stored.
 * initializeAccount starts trip sync and a background profile fetch. The nested factory takes the
 * profile and data store repositories from their getInstance accessors.
 */
package midanix.ridemeter.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.profile.ProfileRepository

class SignInViewModel(
    application: Application,
    private val signInRepository: SignInRepository,
    private val profileRepository: ProfileRepository,
    private val dataStoreRepository: DataStoreRepository,
    private val isFleetManagement: Boolean,
    val navigateBackAfterSignIn: Boolean,
) : AndroidViewModel(application) {

    /**
     * A default Channel is rendezvous, so send suspends until a collector receives. With
     * receiveAsFlow, each effect reaches exactly one collector, once.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects = _viewEffects.receiveAsFlow()

    private val _isLoading = MutableStateFlow(false)
    private val isLoading = _isLoading.asStateFlow()

    private val _confirmationCodeEmail = MutableStateFlow<String?>(null)
    private val confirmationCodeEmail = _confirmationCodeEmail.asStateFlow()

    /**
     * True whenever an email is stored. Eagerly keeps the value current even before the UI starts
     * collecting.
     */
    val isConfirmationCodeSent = _confirmationCodeEmail
        .map { it != null }
        .stateIn(viewModelScope, started = SharingStarted.Eagerly, initialValue = false)


    /**
     * Launched in a coroutine because send can suspend. With an email stored, clearing it flips
     * isConfirmationCodeSent to false instead of leaving the screen.
     */
    fun onBackPressed() {
        viewModelScope.launch {
            if (_confirmationCodeEmail.value != null) {
                _confirmationCodeEmail.value = null
            } else {
                _viewEffects.send(ViewEffects.GoBack)
            }
        }
    }

    fun initializeAccount() {
        profileRepository.syncTrips(getApplication())
        // This is a fresh scope, not viewModelScope, so the profile fetch is not cancelled when
        // the view model is cleared. Uncaught failures go to the ApiService handler.
        CoroutineScope(Dispatchers.IO + ApiService.coroutineExceptionHandler).launch {
            profileRepository.getProfile()
        }
    }

    class Factory(
        private val application: Application,
        private val signInRepository: SignInRepository,
        private val isFleetManagement: Boolean,
        private val navigateBackAfterSignIn: Boolean
    ) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked because a SignInViewModel is returned whatever modelClass was
            // requested.
            @Suppress("UNCHECKED_CAST")
            return SignInViewModel(
                application = application,
                signInRepository = signInRepository,
                profileRepository = ProfileRepository.getInstance(application),
                DataStoreRepository.getInstance(application),
                isFleetManagement = isFleetManagement,
                navigateBackAfterSignIn = navigateBackAfterSignIn
            ) as T
        }
    }


    sealed class ViewEffects {
        data object GoBack : ViewEffects()
        class ShowNetworkToast protected constructor() : ViewEffects() {
            var toastText: String? = null
                private set
        }
        data object PopFragment : ViewEffects()
        data object NavigateToProfileScreen : ViewEffects()
        data object NavigateToFleetCreationScreen : ViewEffects()
        data object LaunchLearnMoreScreen : ViewEffects()
        data object SignInWithGoogle : ViewEffects()
    }
}
