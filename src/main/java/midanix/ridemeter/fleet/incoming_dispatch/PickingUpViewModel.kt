/*
 * Backs the screen shown while a dispatch is being picked up. It mirrors one dispatch from its
 * repository into a state flow and reads user preferences for the navigation app. It emits
 * one-shot view effects through a channel that the UI collects: audio setup, a route for a
 * navigation app, and starting the meter. onNavigationReady routes straight to the saved default
 * app. onLocationRowClicked instead stores a destination and opens a dialog, and confirming that
 * dialog routes to the option picked in it. startMeterClicked marks the dispatch as on trip and
 * asks the UI to start the meter.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import android.media.MediaPlayer
import android.os.Vibrator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.models.RideService
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.models.UserPreferences
import midanix.ridemeter.riding.NavigationDestination
import midanix.ridemeter.repository.StartRideRepository

/**
 * Built through Factory so the dispatch id reaches the constructor; all three repositories come
 * from shared getInstance calls.
 */
class PickingUpViewModel(dispatchId: String) : ViewModel() {
    private val dataStoreRepository = DataStoreRepository.getInstance()
    private val dispatchRepository = DispatchRepository.getInstance()
    private val startRideRepository = StartRideRepository.getInstance()

    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    private val _showNavigationDialog = MutableStateFlow(false)
    val showNavigationDialog = _showNavigationDialog.asStateFlow()

    private val _selectedNavigationApp = MutableStateFlow(NavigationApp.METER)
    val selectedNavigationApp = _selectedNavigationApp.asStateFlow()

    val askNavigationAppToUse = dataStoreRepository.userPreferencesFlow.map { it.askWhichNavigationAppToUse }
    private val _currentDispatch = MutableStateFlow<Dispatch?>(null)
    val currentDispatch = _currentDispatch.asStateFlow()

    /**
     * Set only by onLocationRowClicked; confirmNavigation throws IllegalStateException if this is
     * still null.
     */
    private var navigationDestination by mutableStateOf<NavigationDestination?>(null)

    /**
     * Collects rideServices for the life of viewModelScope; the stored value is the collecting
     * Job, not a service.
     */
    private val rideService =
        startRideRepository.rideServices.onEach {
        }.launchIn(viewModelScope)

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    sealed class ViewEffects {
        class StartMeter(val selectedRideService: RideService, val dispatch: Dispatch, val didUseNavigation: Boolean) : ViewEffects()
        class SetUpAudio(val userPrefs: UserPreferences) : ViewEffects()
        class SetRouteToNavigationApp(
            val navigationDestination: NavigationDestination,
            val navigationApp: NavigationApp,
        ) : ViewEffects()
    }

    init {
        stopSoundAndVibration()
        // Keeps _currentDispatch in step with the stored dispatch until the view model is cleared;
        // it stays null until the first emission.
        dispatchRepository.getItemById(dispatchId).onEach { dispatch ->
            _currentDispatch.value = dispatch
        }.launchIn(viewModelScope)
    }

    private fun stopSoundAndVibration() {
        // The player is stopped and released only while it is playing; a paused player is left as
        // it is.
        mediaPlayer?.let {
            if (it.isPlaying) {
                mediaPlayer?.stop()
                mediaPlayer?.release()
                mediaPlayer = null
            }
        }

        vibrator?.cancel()
    }

    /**
     * A rendezvous channel, so send suspends until the UI collects. receiveAsFlow gives each
     * effect to one collector only, and nothing is replayed to a later collector.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects = _viewEffects.receiveAsFlow()

    fun onNavigationReady() {
        viewModelScope.launch {
            // The audio effect is sent first, so the UI gets it before the route effect below.
            _viewEffects.send(ViewEffects.SetUpAudio(dataStoreRepository.userPreferencesFlow.first()))
            // Waits until the repository has emitted a dispatch.
            val dispatch = currentDispatch.filterNotNull().first()
            // A missing default app falls back to METER.
            val navigationApp = dataStoreRepository.userPreferencesFlow.first().defaultNavigationApp ?: NavigationApp.METER
            val location = checkNotNull(dispatch?.dispatch_location?.dispatch_location)
            val navDestination =
                NavigationDestination(
                    ApiService.LatLng(
                        location.lat,
                        location.lon,
                    ),
                    checkNotNull(dispatch?.dispatch_location?.place_id),
                )
            _viewEffects.send(ViewEffects.SetRouteToNavigationApp(navDestination, navigationApp))
        }
    }

    fun startMeterClicked() {
        // The status update runs in its own IO scope, not viewModelScope, so clearing the view
        // model does not cancel it. It runs alongside the launch below with no order between them.
        CoroutineScope(Dispatchers.IO).launch {
            val dispatch =
                currentDispatch.filterNotNull().first().copy(dispatch_status = DispatchStatus.ON_TRIP)
            dispatchRepository.updateItem(checkNotNull(dispatch))
        }
        viewModelScope.launch {
            // Holds the current dispatch, which is passed to StartMeter as its dispatch argument.
            val currentlySelectedService = currentDispatch.filterNotNull().first()
            // True only when the saved default is METER; a null default gives false.
            val didUseNavigation = dataStoreRepository.userPreferencesFlow.first().defaultNavigationApp == NavigationApp.METER
            val service =
                startRideRepository.getCurrentlySelectedService()
            if (service != null) {
                _viewEffects.send(ViewEffects.StartMeter(service, currentlySelectedService, didUseNavigation))
            } else {
                // With no selected service, no effect is sent and the error is recorded instead of
                // thrown.
                FirebaseCrashlytics.getInstance().recordException(IllegalStateException("No ride service selected"))
            }
        }
    }

    fun onAskWhichNavigationAppToUseChanged(askWhichNavigationAppToUse: Boolean) {
        viewModelScope.launch {
            dataStoreRepository.setAskWhichNavigationAppToUse(askWhichNavigationAppToUse)
        }
    }

    fun confirmNavigation() {
        viewModelScope.launch {
            // The dialog is hidden before the send, so it closes even while send waits for a
            // collector.
            dismissNavigationDialog()
            _viewEffects.send(ViewEffects.SetRouteToNavigationApp(checkNotNull(navigationDestination), selectedNavigationApp.value))
        }
    }

    fun onNavigationOptionClicked(option: NavigationApp) {
        // Updated at once so the dialog shows the choice. The same option is saved as the default,
        // which onNavigationReady reads later.
        _selectedNavigationApp.value = option
        viewModelScope.launch {
            dataStoreRepository.setDefaultNavigationApp(option)
        }
    }

    fun dismissNavigationDialog() {
        _showNavigationDialog.value = false
    }

    fun onLocationRowClicked(navDestination: NavigationDestination) {
        // Stored before the dialog opens so confirmNavigation can find it.
        navigationDestination = navDestination
        _showNavigationDialog.value = true
    }

    class Factory(
        private val dispatchId: String,
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a PickingUpViewModel, so the cast is unchecked.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return PickingUpViewModel(dispatchId) as T
        }
    }
}
