/*
 * Keeps the state of the screen shown while a driver heads to a dispatch pickup, and turns user
 * actions into one-shot view effects. Location updates and bottom-sheet height changes both call
 * updateMapBounds, which reads the latest dispatch and location and publishes a camera update. The
 * dispatch flow from the repository is watched for a cancellation, which starts a looping sound
 * and vibration until the status changes or the model is cleared. Navigation and meter actions
 * read preferences and the current dispatch, then send effects through a channel for the view to
 * carry out.
 */
package midanix.ridemeter.dispatch

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.location.Location
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.TypedValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import midanix.ridemeter.MeterApplication
import midanix.ridemeter.R
import midanix.ridemeter.fleet.FleetRepository
import midanix.ridemeter.fleet.incoming_dispatch.DispatchRepository
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.toLatLng
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.preferences.NavigationApp
import midanix.ridemeter.preferences.UserPreferences
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.start_ride.StartRideRepository
import kotlin.math.abs

@SuppressLint("StaticFieldLeak")
class PickingUpViewModel(
    application: Application,
    private val fleetRepository: FleetRepository,
    private val dataStoreRepository: DataStoreRepository,
    private val profileRepository: ProfileRepository,
    private val dispatchRepository: DispatchRepository,
    private val startRideRepository: StartRideRepository,
    private val dispatch: Dispatch
) : AndroidViewModel(application) {
    private val _cameraPosition = MutableStateFlow<CameraUpdate?>(null)
    private val cameraPosition = _cameraPosition.asStateFlow()
    private val _lastLocation = MutableStateFlow<Location?>(null)
    private val lastLocation = _lastLocation.asStateFlow()
    private val _bottomSheetHeight = MutableStateFlow(0)
    val bottomSheetHeight = _bottomSheetHeight.asStateFlow()
    /**
     * Seeded once from the dispatch passed in, so it records whether the dispatch was already
     * cancelled when the screen opened.
     */
    private val _isDispatchExpired =
        MutableStateFlow(dispatch.dispatch_status == DispatchStatus.CANCELLED)
    private val isDispatchExpired = _isDispatchExpired.asStateFlow()

    private val _latLngPolylineList = MutableStateFlow<List<LatLng>?>(value = null)
    private val latLngPolylineList = _latLngPolylineList.asStateFlow()

    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    private var cameraUpdatePadding: Float

    private val _showNavigationDialog = MutableStateFlow(value = false)
    val showNavigationDialog = _showNavigationDialog.asStateFlow()

    private val _selectedNavigationApp = MutableStateFlow(NavigationApp.METER)
    val selectedNavigationApp = _selectedNavigationApp.asStateFlow()

    /**
     * Exposes only the ask-which-app setting, re-emitting whenever user preferences change.
     */
    val askNavigationAppToUse = dataStoreRepository.userPreferencesFlow.map {
        it.askWhichNavigationAppToUse
    }

    private val navigationApp = dataStoreRepository.userPreferencesFlow.map { it.defaultNavigationApp }

    /**
     * Repository flow for this dispatch id; callers fall back to the constructor dispatch when it
     * emits null.
     */
    val currentDispatch: Flow<Dispatch?> = dispatchRepository.getItemById(dispatch.id)

    private val rideService: Job = startRideRepository
        .rideServices
        .onEach { }
        .launchIn(viewModelScope)

    /**
     * Null dispatcher ids are dropped, and flatMapLatest switches to the profile of the newest id,
     * abandoning the previous lookup.
     */
    private val dispatchProfile = currentDispatch.map { it?.dispatcher_user_id }.filterNotNull()
        .flatMapLatest {
            profileRepository.getItemById(it)
        }

    private val _frameCount = MutableStateFlow(0)

    private val _isLoading = MutableStateFlow(false)
    private val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * One-shot commands for the view, delivered through the channel below rather than held as
     * state.
     */
    sealed class ViewEffects {
        class SetRouteToNavigationApp(
            val dispatch: Dispatch,
            val navigationApp: NavigationApp
        ) : ViewEffects()
        class StartMeter(
            val selectedRideService: RideService,
            val dispatch: Dispatch,
            val didUseNavigation: Boolean
        ) : ViewEffects()

        class SetUpAudio(
            val userPrefs: UserPreferences
        ) : ViewEffects()
    }

    /**
     * A default channel has no buffer, so each send suspends until the view collects it, and
     * receiveAsFlow hands each effect to a single collector.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects = _viewEffects.receiveAsFlow()

    init {
        // Converts 60 dp to pixels for the map padding, e.g. 120 px on a screen with density 2.0.
        cameraUpdatePadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            60f,
            getApplication<MeterApplication>().resources.displayMetrics
        )

        // The alarm starts only when the dispatch was not cancelled at launch and the repository
        // later reports CANCELLED; any other status, including null, stops it.
        isDispatchExpired.combine(currentDispatch.map { it?.dispatch_status }) { isExpired, status,->
            if (!isExpired && status == DispatchStatus.CANCELLED) {
                startSoundsAndVibration(application)
            } else {
                stopSoundAndVibration()
            }
        }.launchIn(viewModelScope)

        currentDispatch.onEach {
        }.launchIn(viewModelScope)
        lastLocation.onEach {
            updateMapBounds()
        }.launchIn(viewModelScope)

        // A height of zero is skipped, so the camera is not fitted before the sheet is measured.
        bottomSheetHeight.onEach {
            if (it > 0) {
                updateMapBounds()
            }
        }.launchIn(viewModelScope)

        viewModelScope.launch {
            // Add a "tick" every 16 ms that triggers a state update.
            while (true) {
                delay(16)
                _frameCount.value += 1
            }
        }
    }

    private fun startSoundsAndVibration(application: Application) {
        // Repeated CANCELLED emissions would otherwise restart the sound from the beginning.
        if (mediaPlayer?.isPlaying == true) return

        // Releases any stopped player before creating a new one, so only one player is held.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer.create(application, R.raw.dispatch_notification)
        mediaPlayer?.isLooping = true
        mediaPlayer?.start()

        // Android 12 (API 31) and later obtain the vibrator through VibratorManager; older
        // versions use the deprecated direct service.
        vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager =
                    application.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                application.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        if (vibrator?.hasVibrator() == true) {
            // Waits 0 ms, vibrates 500 ms, and repeat index 0 loops back to the start, giving a
            // steady buzz until cancel is called.
            val timings = longArrayOf(0, 500)
            vibrator?.vibrate(VibrationEffect.createWaveform(timings, 0))
        }
    }

    /**
     * With nothing playing, only the release, null reset and cancel run, so this can follow any
     * status.
     */
    private fun stopSoundAndVibration() {
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
        }
        mediaPlayer?.release()
        mediaPlayer = null
        vibrator?.cancel()
    }

    /**
     * Stops the looping alarm so it does not outlive the screen.
     */
    override fun onCleared() {
        stopSoundAndVibration()
        super.onCleared()
    }

    /**
     * Suspends to read the latest dispatch, so it must run in a coroutine; with neither a pickup
     * point nor a location, no camera update is published.
     */
    private suspend fun updateMapBounds() {
        val latLongList = mutableListOf<LatLng>()
        val dispatch = currentDispatch.first()

        dispatch?.dispatch_location?.let {
            latLongList.add(it.dispatch_location.toLatLng())
        }

        lastLocation.value?.let {
            latLongList.add(LatLng(it.latitude, it.longitude))
        }

        if (latLongList.isNotEmpty()) {
            val boundsBuilder = LatLngBounds.builder()
            latLongList.forEach {
                boundsBuilder.include(it)
            }
            val bounds = boundsBuilder.build()
            val southwest = bounds.southwest
            val northeast = bounds.northeast
            val latDifference = abs(northeast.latitude - southwest.latitude)
            val lngDifference = abs(northeast.longitude - southwest.longitude)
            // A single point, or points close together such as 0.002 latitude plus 0.002 longitude
            // (0.004), fall at or below 0.005 and get a fixed zoom around the centre.
            val cameraUpdate = if (latDifference + lngDifference <= 0.005) {
                // Handle the case where the bounds are too small, e.g. zoom to a fixed level
                CameraUpdateFactory.newLatLngZoom(bounds.center, 16f)
            } else {
                // Wider bounds are fitted with the pixel padding worked out in init.
                CameraUpdateFactory.newLatLngBounds(bounds, cameraUpdatePadding.toInt())
            }
            _cameraPosition.value = cameraUpdate
        }
    }

    /**
     * Null results are ignored, so the last known location is kept.
     */
    fun onLocationResult(lastLocation: Location?) {
        lastLocation?.let {
            _lastLocation.value = it
        }
    }

    fun setBottomSheetHeight(height: Int) {
        _bottomSheetHeight.value = height
    }

    /**
     * Sends the audio setup before the route; defaultNavigationApp falls back to METER when unset.
     */
    fun onNavigationReady() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.SetUpAudio(dataStoreRepository.userPreferencesFlow.first()))
            val dispatch = currentDispatch.first() ?: dispatch
            _viewEffects.send(ViewEffects.SetRouteToNavigationApp(
                dispatch,
                dataStoreRepository.userPreferencesFlow.first().defaultNavigationApp
                    ?: NavigationApp.METER
            ))
        }
    }

    /**
     * The status write and the StartMeter effect run in separate coroutines, so neither waits for
     * the other.
     */
    fun startMeterClicked() {
        // The write goes to the repository on the IO dispatcher, outside viewModelScope.
        CoroutineScope(Dispatchers.IO).launch {
            val dispatch = currentDispatch.first() ?: dispatch
            val updatedDispatch = dispatch.copy(dispatch_status = DispatchStatus.ON_TRIP)
            dispatchRepository.updateItem(updatedDispatch)
        }
        viewModelScope.launch {
            val dispatch = currentDispatch.first() ?: dispatch
            val preference = dataStoreRepository.userPreferencesFlow.first()
            // True only when the default app is METER; it is passed to StartMeter as
            // didUseNavigation.
            val isFavourite = preference.defaultNavigationApp == NavigationApp.METER

            val selectedRideService = startRideRepository.getCurrentlySelectedService()
            // Without a selected ride service no effect is sent and the meter does not start; the
            // problem is only recorded in Crashlytics.
            if (selectedRideService != null) {
                _viewEffects.send(
                    ViewEffects.StartMeter(selectedRideService, dispatch, isFavourite)
                )
            } else {
                FirebaseCrashlytics.getInstance().recordException(
                    IllegalStateException("No ride service selected")
                )
            }
        }
    }

    fun onAskWhichNavigationAppToUseChanged(askWhichNavigationAppToUse: Boolean) {
        viewModelScope.launch {
            dataStoreRepository.setAskWhichNavigationAppToUse(askWhichNavigationAppToUse)
        }
    }

    /**
     * Closes the dialog first, then routes the current dispatch to the app chosen in the dialog.
     */
    fun confirmNavigation() {
        viewModelScope.launch {
            dismissNavigationDialog()
            val dispatch = currentDispatch.first() ?: dispatch
            _viewEffects.send(ViewEffects.SetRouteToNavigationApp(dispatch, selectedNavigationApp.value))
        }
    }

    /**
     * The selection updates immediately, and is also saved as the default app for later
     * onNavigationReady calls.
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
     * Opening the dialog is the only way the view can set showNavigationDialog to true.
     */
    fun onLocationRowClicked() {
        _showNavigationDialog.value = true
    }

    /**
     * Builds the view model from each repository's getInstance and the given dispatch.
     */
    class Factory(
        private val application: Application,
        private val dispatch: Dispatch
    ) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PickingUpViewModel(
                application,
                FleetRepository.getInstance(application),
                DataStoreRepository.getInstance(application),
                ProfileRepository.getInstance(application),
                DispatchRepository.getInstance(application),
                StartRideRepository.getInstance(application),
                dispatch
            ) as T
        }
    }
}
