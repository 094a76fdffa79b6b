/*
 * Backs a fleet management screen. It exposes the repository's fleet and the profile's user, along
 * with an editable name field and loading flags for the network actions. Each user action logs an
 * analytics event where applicable and calls FleetRepository inside a coroutine. Outcomes reach
 * the screen as one-shot ViewEffects sent over a channel that the screen collects. The name field
 * is reseeded from every fleet emission, and save-button visibility comes from comparing that
 * field with the current fleet name.
 */
package midanix.ridemeter.fleet

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import midanix.ridemeter.MeterApplication
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.profile.ProfileRepository

class ManageFleetViewModel constructor(
    application: Application,
    private val fleetRepository: FleetRepository,
    profileRepository: ProfileRepository,
) : AndroidViewModel(application) {

    /**
     * Read from the InAppPurchaseUtil singleton once, when the ViewModel is built, and exposed as
     * is.
     */
    val isPremiumFleet = InAppPurchaseUtil.getInstance()
        .isPremiumFleetEnabled

    val fleet = fleetRepository.fleet

    val user = profileRepository.user

    private val _nameInputValue = MutableStateFlow("")
    val nameInputValue = _nameInputValue.asStateFlow()

    /**
     * Becomes true when generateNewJoinCode starts its request and false once that request has
     * finished, whether it succeeded or failed.
     */
    private val _isRefreshFleetJoinCodeLoading = MutableStateFlow(false)

    val isRefreshingFleetJoinCodeLoading = _isRefreshFleetJoinCodeLoading.asStateFlow()

    /**
     * Both deleteFleet and leaveFleet set this flag, so the screen sees the same progress state
     * for either action.
     */
    private val _isDeletingFleet = MutableStateFlow(false)
    val isDeletingFleet = _isDeletingFleet.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    /**
     * Created with no capacity argument, so each send suspends until the screen receives it.
     * receiveAsFlow hands each effect to a single collector and never replays it.
     */
    private val _viewEffects: Channel<ViewEffects> = Channel()
    val viewEffects = _viewEffects.receiveAsFlow()

    /**
     * Recomputed whenever the fleet or the field changes, once both have emitted. For example, a
     * field of "Alpha" against a fleet named "Alpha" emits false, while "Alpha2" emits true.
     */
    val shouldShowSaveButton = fleet.combineTransform(nameInputValue) { fleet, name ->
        if (areStringsDifferent(name, fleet?.name)) {
            emit(true)
        } else {
            emit(false)
        }
    }

    /**
     * Treats null and "" as equal, so an unnamed fleet with an empty field hides the save button.
     * For example, ("", null) gives false and ("a", null) gives true.
     */
    private fun areStringsDifferent(string1: String?, string2: String?): Boolean {
        if (string1.isNullOrEmpty() && string2.isNullOrEmpty()) {
            return false
        }
        return string1 != string2
    }

    init {
        // Every fleet emission overwrites the field, so unsaved edits are replaced whenever the
        // repository publishes a fleet. A null fleet clears the field and sends navigation to the
        // home screen.
        fleet.onEach {
            _nameInputValue.value = it?.name ?: ""
            if (it == null) {
                _viewEffects.send(ViewEffects.NavigateToFleetHomeScreen)
            }
        }.launchIn(viewModelScope)
    }

    fun onBackPressed() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.GoBack)
        }
    }

    fun save() {
        // This runs in its own IO scope, not viewModelScope, so clearing the ViewModel does not
        // cancel the update. The toast is sent from viewModelScope and is dropped once it is cleared.
        CoroutineScope(Dispatchers.IO).launch(ApiService.coroutineExceptionHandler) {
            val context = getApplication<Application>()
            // Takes the current fleet snapshot. The copy keeps every other field and replaces only
            // the name with the field's text.
            val fleet = fleet.first()!!
            val newFleet = fleet.copy(name = nameInputValue.value)
            // If this call throws, neither toast is sent and the exception goes to
            // ApiService.coroutineExceptionHandler.
            val response = fleetRepository.updateFleet(newFleet)
            if (response.isSuccessful) {
                viewModelScope.launch { _viewEffects.send(ViewEffects.ShowNetworkToast(context.getString(R.string.update_fleet_success))) }
            } else {
                viewModelScope.launch { _viewEffects.send(ViewEffects.ShowNetworkToast(context.getString(R.string.update_fleet_fail))) }
            }
        }
    }

    fun setName(name: String) {
        _nameInputValue.value = name
    }

    fun shareJoinCode() {
        FirebaseAnalytics.getInstance(getApplication())
            .logEvent("fleet_share_join_code", null)
        viewModelScope.launch {
            // Waits for the first fleet value and passes the whole fleet, so the screen builds the
            // shared content from it.
            _viewEffects.send(ViewEffects.ShareJoinCode(fleet.first()!!))
        }
    }

    fun generateNewJoinCode() {
        FirebaseAnalytics.getInstance(getApplication())
            .logEvent("fleet_generate_new_join_code", null)
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            // The flag is cleared after the try/catch, so it resets both after an unsuccessful
            // response and after a caught exception.
            _isRefreshFleetJoinCodeLoading.value = true
            try {
                val response = fleetRepository.generateNewJoinCode()
                // Only failure is reported here; a successful response sends no effect.
                if (!response.isSuccessful) {
                    sendNetworkErrorToast()
                }
            } catch (e: Throwable) {
                // Any Throwable is recorded to Crashlytics and then shown as the same
                // network-error toast that an unsuccessful response produces.
                FirebaseCrashlytics.getInstance().recordException(e)
                sendNetworkErrorToast()
            }
            _isRefreshFleetJoinCodeLoading.value = false
        }
    }

    /**
     * The common error path for the join-code, delete and leave actions. It suspends until the
     * screen receives the toast.
     */
    private suspend fun sendNetworkErrorToast() {
        _viewEffects.send(
            ViewEffects.ShowNetworkToast(
                (getApplication() as MeterApplication).getString(R.string.network_error)
            )
        )
    }

    fun deleteFleet() {
        FirebaseAnalytics.getInstance(getApplication())
            .logEvent("fleet_delete_fleet", null)
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            _isDeletingFleet.value = true
            try {
                val response = fleetRepository.deleteFleet()
                if (!response.isSuccessful) {
                    sendNetworkErrorToast()
                } else {
                    // Navigation is sent explicitly on success. The init collector also navigates
                    // if the repository later emits a null fleet.
                    _viewEffects.send(ViewEffects.NavigateToFleetHomeScreen)
                }
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
                sendNetworkErrorToast()
            }
            _isDeletingFleet.value = false
        }
    }

    /**
     * Follows the same pattern as deleteFleet and reuses isDeletingFleet, but sends no effect on
     * success. Navigation away happens only through init, if the fleet flow then emits null.
     */
    fun leaveFleet() = FirebaseAnalytics.getInstance(getApplication())
        .logEvent("fleet_leave_fleet", null)
        .also {
            viewModelScope.launch(ApiService.coroutineExceptionHandler) {
                _isDeletingFleet.value = true
                try {
                    val response = fleetRepository.leaveFleet()
                    if (!response.isSuccessful) {
                        sendNetworkErrorToast()
                    }

                } catch (e: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    sendNetworkErrorToast()
                }
                _isDeletingFleet.value = false
            }
        }

    fun copyJoinCode() {
        FirebaseAnalytics.getInstance(getApplication())
            .logEvent("fleet_copy_join_code", null)
        // The clipboard service is fetched before the coroutine starts. The coroutine then reads
        // the join_code of the current fleet.
        val clipboardManager = ContextCompat.getSystemService(getApplication(), ClipboardManager::class.java)!!
        viewModelScope.launch {
            val joinCode = fleet.first()!!.join_code
            // "label" is the clip's description label. The toast text is built by formatting
            // R.string.copied_text with the join code.
            val clip: ClipData = ClipData.newPlainText("label", joinCode)
            clipboardManager.setPrimaryClip(clip)
            _viewEffects.send(
                ViewEffects.ShowNetworkToast(
                    (getApplication() as MeterApplication).getString(
                        R.string.copied_text,
                        joinCode
                    )
                )
            )
        }
    }

    fun onPricingLinkClicked() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.LaunchPricingLink)
        }
    }

    /**
     * One-shot UI commands delivered through viewEffects. ShareJoinCode carries the full fleet,
     * and ShowNetworkToast carries text that has already been resolved.
     */
    sealed class ViewEffects {
        class ShowNetworkToast(val toastText: String) : ViewEffects()
        object NavigateToFleetHomeScreen : ViewEffects()
        object GoBack : ViewEffects()
        object LaunchPricingLink : ViewEffects()
        class ShareJoinCode(val fleet: ApiService.Fleet) : ViewEffects()
    }

    /**
     * Builds the ViewModel with the getInstance results of both repositories for the given
     * application. The unchecked cast assumes modelClass is ManageFleetViewModel.
     */
    class Factory(private val application: Application) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ManageFleetViewModel(
                application,
                FleetRepository.getInstance(application),
                ProfileRepository.getInstance(application),
            ) as T
        }
    }
}
