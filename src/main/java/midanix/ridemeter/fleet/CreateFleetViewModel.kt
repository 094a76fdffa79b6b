/*
 * Holds the state for creating or joining a fleet. Join-code input and loading flags live in
 * StateFlows, while one-shot navigation and toast events go through a Channel read as a flow.
 * Create and join clicks each launch a coroutine in viewModelScope that raises its own loading
 * flag and calls FleetRepository. An unsuccessful response or a thrown error becomes a
 * ShowNetworkToast effect, and then the flag is cleared. The input starts from the repository's
 * stored join code and is checked by JoinCodeValidationFlow to drive the join button, and Factory
 * supplies the repository singleton.
 */
package midanix.ridemeter.fleet

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.json.JSONObject

import midanix.ridemeter.MeterApplication
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.pro.InAppPurchaseUtil

class CreateFleetViewModel(
    application: Application,
    private val fleetRepository: FleetRepository
) : AndroidViewModel(application) {

    private val _joinCodeInputValue = MutableStateFlow("")
    val joinCodeInputValue = _joinCodeInputValue.asStateFlow()

    private val _isCreateFleetLoading = MutableStateFlow(false)
    val isCreateFleetLoading = _isCreateFleetLoading.asStateFlow()

    private val _isJoinFleetLoading = MutableStateFlow(false)
    val isJoinFleetLoading = _isJoinFleetLoading.asStateFlow()

    /**
     * Re-evaluated on each input change; for example "AB12CD" yields true and "AB12C" yields
     * false.
     */
    val isJoinCodeButtonEnabled: Flow<Boolean> = JoinCodeValidationFlow(joinCodeInputValue)

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    /**
     * Default rendezvous Channel: send suspends until the view receives, and each effect goes to
     * only one collector instead of being replayed like a StateFlow value.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects = _viewEffects.receiveAsFlow()

    private val _shouldShowUpgradeDialog = MutableStateFlow(false)
    val shouldShowUpgradeDialog = _shouldShowUpgradeDialog.asStateFlow()

    val isPremiumFleet = InAppPurchaseUtil.getInstance().isPremiumFleetEnabled

    init {
        // A null stored code becomes empty, which fails the pattern, so the join button starts
        // disabled.
        _joinCodeInputValue.value = fleetRepository.joinCode.value ?: ""
    }

    val fleet = fleetRepository.fleet

    fun onCreateFleetClicked() {
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            _isCreateFleetLoading.value = true

            try {
                val res = fleetRepository.createFleet()
                if (!res.isSuccessful) {
                    sendNetworkErrorToast()
                }
            } catch (e: Throwable) {
                // Thrown errors are reported to Crashlytics and shown as the generic network
                // toast, so the flag reset below still runs.
                FirebaseCrashlytics.getInstance().recordException(e)
                sendNetworkErrorToast()
            }

            _isCreateFleetLoading.value = false
        }
    }

    private suspend fun sendNetworkErrorToast() {
        _viewEffects.send(
            ViewEffects.ShowNetworkToast(
                getApplication<MeterApplication>().getString(
                    R.string.network_error
                )
            )
        )
    }

    fun onJoinFleetClicked() {
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            _isJoinFleetLoading.value = true
            try {
                val res = fleetRepository.joinFleet(joinCodeInputValue.value)
                if (!res.isSuccessful) {
                    // The server's display_message is shown as-is; a missing body, invalid JSON or
                    // absent key throws and falls to the catch, giving the generic toast.
                    val errorMessage = JSONObject(checkNotNull(res.errorBody()).string())
                        .getString("display_message")
                    _viewEffects.send(ViewEffects.ShowNetworkToast(errorMessage))
                }
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
                sendNetworkErrorToast()
            }
            _isJoinFleetLoading.value = false
        }
    }

    /**
     * Runs in the caller's coroutine with no try, so exceptions from the repository reach the
     * caller instead of becoming a toast.
     */
    suspend fun fetchFleet() {
        _isLoading.value = true
        if (!fleetRepository.fetchFleet().isSuccessful) {
            sendNetworkErrorToast()
        }
        _isLoading.value = false
    }

    fun onBackPressed() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.GoBack)
        }
    }

    fun onFleetLoaded() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.NavigateToFleetMapFragment)
        }
    }

    fun navigateToManageSubsScreen() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.NavigateToMeterProUpgradeScreen)
        }
    }

    fun setJoinCodeInputValue(joinCode: String) {
        _joinCodeInputValue.value = joinCode
    }

    class Factory(private val application: Application) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The requested modelClass is not checked; a CreateFleetViewModel is returned for any
            // request.
            @Suppress("UNCHECKED_CAST")
            return CreateFleetViewModel(
                application,
                FleetRepository.getInstance(application)
            ) as T
        }
    }

    companion object {
        // Join codes are exactly six characters long
        internal val joinCodePattern = """^.{6}$""".toRegex()
    }

    sealed class ViewEffects {
        object NavigateToFleetMapFragment : ViewEffects()
        object GoBack : ViewEffects()
        object NavigateToMeterProUpgradeScreen : ViewEffects()

        class ShowNetworkToast(val toastText: String) : ViewEffects()
    }
}
