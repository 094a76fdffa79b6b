/*
 * Holds the state of a driver's pickup screen for one dispatch. The dispatch is loaded by id into
 * a state flow, and user actions become one-shot view effects that are sent through a channel for
 * the screen to collect. onNavigationReady and startMeterClicked both wait for the first non-null
 * dispatch, so they may run before the repository emits. Choosing a route has an order:
 * onLocationRowClicked stores the destination and opens the dialog, onNavigationOptionClicked sets
 * and saves the app, and confirmNavigation sends the route. User preferences are read again from
 * the data store each time they are needed.
 */
package midanix.ridemeter.screens.dispatchpickingup

import android.media.MediaPlayer
import android.os.Vibrator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.UserPreferences
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.repository.StartRideRepository
import midanix.ridemeter.screens.riding.NavigationDestination

/**
 * dispatchId is used only in init, to pick which dispatch to observe.
 */
class PickingUpViewModel(dispatchId: String) : ViewModel() {

    private val dataStoreRepository = DataStoreRepository.getInstance()
    private val dispatchRepository = DispatchRepository.getInstance()
    private val startRideRepository = StartRideRepository.getInstance()


    private val _showNavigationDialog = MutableStateFlow(false)
    val showNavigationDialog: StateFlow<Boolean> = _showNavigationDialog.asStateFlow()

    /**
     * Starts as METER and changes only through onNavigationOptionClicked. It is not loaded from
     * the saved default.
     */
    private val _selectedNavigationApp = MutableStateFlow(NavigationApp.METER)
    val selectedNavigationApp: StateFlow<NavigationApp> = _selectedNavigationApp.asStateFlow()

    val askNavigationAppToUse: Flow<Boolean> =
        dataStoreRepository.userPreferencesFlow.map { it.askWhichNavigationAppToUse }

    /**
     * Stays null until the repository's first emission, and each later emission replaces it.
     */
    private val _currentDispatch = MutableStateFlow<Dispatch?>(null)
    val currentDispatch: StateFlow<Dispatch?> = _currentDispatch.asStateFlow()

    /**
     * Set only by onLocationRowClicked. confirmNavigation throws if it is still null.
     */
    private var navigationDestination by mutableStateOf<NavigationDestination?>(null)
    private val rideService = startRideRepository.rideServices.onEach {

    }.launchIn(viewModelScope)

    private val _isLoading = MutableStateFlow(false)
    private val isLoading = _isLoading.asStateFlow()

    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    init {
        stopSoundAndVibration()
        // The collection runs until viewModelScope is cancelled, so dispatch updates keep reaching
        // currentDispatch.
        dispatchRepository.getItemById(dispatchId).onEach { dispatch ->
            _currentDispatch.value = dispatch
        }.launchIn(viewModelScope)
    }

    /**
     * The player is stopped and released only while it is playing, so a paused player is kept. The
     * vibrator is cancelled whenever it is set.
     */
    private fun stopSoundAndVibration() {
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
     * These are one-shot commands the screen acts on, as opposed to the state exposed through the
     * StateFlows.
     */
    sealed class ViewEffects {
        class StartMeter(
            val selectedRideService: RideService, val dispatch: Dispatch, val didUseNavigation: Boolean
        ) : ViewEffects()

        class SetRouteToNavigationApp(val navigationDestination: NavigationDestination, val navigationApp: NavigationApp) : ViewEffects()

        class SetUpAudio(val userPrefs: UserPreferences) : ViewEffects()
    }

    /**
     * A Channel with default capacity is a rendezvous, so send suspends until the screen collects.
     * receiveAsFlow gives each effect to one collector only.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()

    fun onNavigationReady() {
        viewModelScope.launch {
            val userPrefs = dataStoreRepository.userPreferencesFlow.first()
            // SetUpAudio is sent before waiting for the dispatch, so audio setup does not wait on
            // dispatch loading.
            _viewEffects.send(ViewEffects.SetUpAudio(userPrefs))
            val dispatch = currentDispatch.filterNotNull().first()



            // Falls back to METER when the user has no saved default.
            val defaultNavApp =
                dataStoreRepository.userPreferencesFlow.first().defaultNavigationApp
                    ?: NavigationApp.METER

            // Throws IllegalStateException if the dispatch location is null when navigation
            // becomes ready.
            val location = checkNotNull(dispatch?.dispatch_location?.dispatch_location)
            // The destination holds a single place built from the dispatch location. place_id
            // fills both id and placeID.
            _viewEffects.send(
                ViewEffects.SetRouteToNavigationApp(
                    NavigationDestination(
                        listOf(
                            PlaceHistoryItem(
                                id = dispatch.dispatch_location.place_id,
                                placeID = dispatch.dispatch_location.place_id,
                                name = dispatch.dispatch_location.name,
                                formattedAddress = dispatch.dispatch_location.address,
                                coordinate = ApiService.LatLng(location.lat, location.lon),
                            )
                        )
                    ), navigationApp = defaultNavApp
                )
            )
        }
    }

    fun startMeterClicked() {
        viewModelScope.launch {
            // Waits until the repository has emitted a dispatch.
            val dispatch = currentDispatch.filterNotNull().first()

            // This status update runs outside viewModelScope, so clearing the ViewModel does not
            // cancel it. The meter start waits for it to finish.
            CoroutineScope(Dispatchers.IO).launch {
                // join makes the meter start wait until the status update finishes.
                dispatchRepository.updateItem(
                    dispatch.copy(
                        dispatch_status = DispatchStatus.ON_TRIP
                    )
                )
            }.join()

            val userPrefs = dataStoreRepository.userPreferencesFlow.first()
            // true only when the saved default is METER. Any other app, or no saved default, gives
            // false.
            val didUseNavigation =
                (userPrefs.defaultNavigationApp == NavigationApp.METER)

            // With no service selected, the error is reported and no StartMeter is sent. The
            // dispatch has already been marked ON_TRIP by this point.
            when (val selectedRideService = startRideRepository.getCurrentlySelectedService()) {
                null -> {
                    SentryCrashReporter.report(IllegalStateException("No ride service selected"))
                }

                else -> {
                    _viewEffects.send(
                        ViewEffects.StartMeter(
                            selectedRideService,
                            dispatch,
                            didUseNavigation
                        )
                    )
                }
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
            // The dialog closes before send, which may suspend until the screen collects.
            dismissNavigationDialog()

            // The route goes to whichever app is selected at this moment, which is METER if no
            // option was clicked.
            _viewEffects.send(
                ViewEffects.SetRouteToNavigationApp(
                    checkNotNull(navigationDestination),
                    selectedNavigationApp.value
                )
            )
        }
    }

    /**
     * The selection changes at once so the dialog updates right away. Saving it as the default
     * happens in the background.
     */
    fun onNavigationOptionClicked(option: NavigationApp) {
        _selectedNavigationApp.value = option
        viewModelScope.launch {
            dataStoreRepository.setDefaultNavigationApp(option)
        }
    }

    fun dismissNavigationDialog() {
        _showNavigationDialog.value = false
    }

    /**
     * Must run before confirmNavigation, which reads the destination stored here.
     */
    fun onLocationRowClicked(navDestination: NavigationDestination) {
        navigationDestination = navDestination
        _showNavigationDialog.value = true
    }


    /**
     * Passes dispatchId into the ViewModel, since the default factory cannot supply constructor
     * arguments.
     */
    class Factory(private val dispatchId: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast holds only when the requested modelClass is PickingUpViewModel.
            return PickingUpViewModel(dispatchId) as T
        }
    }
}
