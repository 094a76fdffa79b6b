/*
 * Drives a screen for one incoming dispatch. It watches the repository's copy of that dispatch,
 * mirrors it into local state, decodes its route polyline and fits the map camera around the
 * dispatch location and the device's last location. While the dispatch is DISPATCHING and not
 * expired, a looping sound and vibration run; a status change, expiry or clearing the view model
 * stops them. A 16 ms ticker recomputes the progress fraction and raises the expiry flag. User
 * actions write status changes back with is_dirty set, and one-off events reach the UI through a
 * channel.
 */
package midanix.ridemeter.dispatch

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
import com.google.maps.android.PolyUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.fleet.FleetRepository
import midanix.ridemeter.fleet.incoming_dispatch.DispatchRepository
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.models.toLatLng
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.preferences.NavigationApp
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.profile.ProfileRepository

class IncomingDispatchViewModel(
    application: Application,
    private val fleetRepository: FleetRepository,
    private val dataStoreRepository: DataStoreRepository,
    private val profileRepository: ProfileRepository,
    private val dispatchRepository: DispatchRepository,
    dispatch: Dispatch,
) : AndroidViewModel(application) {

    /**
     * Builds the view model from the getInstance repositories and the given dispatch; create
     * returns this type whatever modelClass asks for, through an unchecked cast.
     */
    class Factory(
        private val application: Application,
        private val dispatch: Dispatch,
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return IncomingDispatchViewModel(
                application = application,
                fleetRepository = FleetRepository.getInstance(application),
                dataStoreRepository = DataStoreRepository.getInstance(application),
                profileRepository = ProfileRepository.getInstance(application),
                dispatchRepository = DispatchRepository.getInstance(application),
                dispatch = dispatch,
            ) as T
        }
    }

    /**
     * One-off events for the UI, delivered through _viewEffects rather than held as state.
     */
    sealed class ViewEffects {
        class ShowNetworkToast(val toastText: String) : ViewEffects()
        class LaunchNavigation protected constructor() : ViewEffects() {
            var dispatch: Dispatch? = null
                private set
            var selectedNavigationApp: NavigationApp? = null
                private set
        }
        data object NavigateToMeterProScreen : ViewEffects()
        data object BackPressed : ViewEffects()
    }

    // Sounds and Vibration
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    // Camera Position
    private var cameraUpdatePadding: Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        60f,
        getApplication<MeterApplication>().resources.displayMetrics,
    )
    /**
     * Stays null until updateMapBounds has at least one point to fit.
     */
    private val _cameraPosition: MutableStateFlow<CameraUpdate?> = MutableStateFlow(null)
    val cameraPosition: StateFlow<CameraUpdate?> = _cameraPosition.asStateFlow()
    /**
     * Only non-null locations are written here (see onLocationResult), so once set it keeps the
     * last known fix.
     */
    private val _lastLocation: MutableStateFlow<Location?> = MutableStateFlow(null)
    private val lastLocation: StateFlow<Location?> = _lastLocation.asStateFlow()
    /**
     * Starts at 0; the init block refits the camera only for positive heights.
     */
    private val _bottomSheetHeight: MutableStateFlow<Int> = MutableStateFlow(0)
    val bottomSheetHeight: StateFlow<Int> = _bottomSheetHeight.asStateFlow()
    // Dispatch Expiration Status
    private val _isDispatchExpired: MutableStateFlow<Boolean> = MutableStateFlow(dispatch.dispatch_status == DispatchStatus.CANCELLED)
    /**
     * Starts true if the given dispatch is already CANCELLED; dispatchProgress later sets it true,
     * and nothing in this class sets it back to false.
     */
    val isDispatchExpired: StateFlow<Boolean> = _isDispatchExpired.asStateFlow()
    // Polyline
    private val _latLngPolylineList: MutableStateFlow<List<LatLng>?> = MutableStateFlow(null)
    /**
     * Null whenever the current dispatch has no encoded polyline.
     */
    val latLngPolylineList: StateFlow<List<LatLng>?> = _latLngPolylineList.asStateFlow()

    // Navigation Dialog State
    private val _showNavigationDialog: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val showNavigationDialog: StateFlow<Boolean> = _showNavigationDialog.asStateFlow()
    /**
     * Seeded from the saved default in onNavigateClicked and overwritten by each dialog choice;
     * launchNavigation reads it.
     */
    private val _selectedNavigationApp: MutableStateFlow<NavigationApp?> = MutableStateFlow(null)
    val selectedNavigationApp: StateFlow<NavigationApp?> = _selectedNavigationApp.asStateFlow()

    // Preferences
    val askNavigationAppToUse: Flow<Boolean> = dataStoreRepository.userPreferencesFlow
        .map { it.askWhichNavigationAppToUse }
    // Dispatch
    val currentDispatch: Flow<Dispatch?> = dispatchRepository.getItemById(itemId = dispatch.id)
    /**
     * Last non-null dispatch seen from the repository, starting with the constructor's; the status
     * actions copy from this value.
     */
    private val _dispatch: MutableStateFlow<Dispatch> = MutableStateFlow(dispatch)
    private val dispatch: StateFlow<Dispatch> = _dispatch.asStateFlow()
    /**
     * Emits the dispatcher's profile, skipping null ids and switching to a new profile flow when
     * the dispatcher id changes.
     */
    val dispatchProfile = currentDispatch
        .map { it?.dispatcher_user_id }
        .filterNotNull()
        .flatMapLatest { profileRepository.getItemById(itemId = it) }
    // Dispatch Progress
    private val _frameCount = MutableStateFlow(0)
    /**
     * Emits elapsed time as a fraction of the timeout. Example: threshold 30000 ms and expiration
     * at start + 30000; 12000 ms after start gives 12000 / 30000 = 0.4. After expiry the value
     * goes above 1.
     */
    val dispatchProgress = combine(
        _frameCount,
        currentDispatch,
    ) { _, currentDispatch ->
        val latestDispatch = currentDispatch ?: dispatch
        val dispatch_time_out_threshold_ms = latestDispatch.dispatch_time_out_threshold_ms
        val dispatchStartTimeStampMs = latestDispatch.expiration_time_stamp_ms - dispatch_time_out_threshold_ms
        val currentTimeStamp = System.currentTimeMillis()
        val totalTimeMS = latestDispatch.expiration_time_stamp_ms - dispatchStartTimeStampMs
        val timeElapsedMS = currentTimeStamp - dispatchStartTimeStampMs
        // Strictly greater: at exactly the threshold the dispatch is not yet flagged as expired.
        if (timeElapsedMS > dispatch_time_out_threshold_ms) {
            _isDispatchExpired.value = true
        }
        timeElapsedMS.toFloat() / totalTimeMS
    }
    // Loader
    private val _isLoading = MutableStateFlow(false)
    private val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Each effect sent here goes to one collector once, and send suspends until it is received.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()

    /**
     * Fits the camera around the dispatch location and the last device location, using whichever
     * of the two exist; with neither, the camera is left unchanged.
     */
    private suspend fun updateMapBounds() {
        val locationsForBounds = mutableListOf<LatLng>()
        // Reads the latest repository value rather than _dispatch.
        val dispatchLocation = currentDispatch.first()?.dispatch_location
        dispatchLocation?.let { locationsForBounds.add(it.dispatch_location.toLatLng()) }
        lastLocation.value?.let { location ->
            locationsForBounds.add(LatLng(location.latitude, location.longitude))
        }
        if (locationsForBounds.isNotEmpty()) {
            val boundsBuilder = LatLngBounds.builder()
            locationsForBounds.forEach { boundsBuilder.include(it) }
            val bounds = boundsBuilder.build()
            val northeast = bounds.northeast
            val southwest = bounds.southwest
            val latitudeDifference = Math.abs(northeast.latitude - southwest.latitude)
            val longitudeDifference = Math.abs(northeast.longitude - southwest.longitude)
            // Near-identical points would give a degenerate bounds box. Example: points 0.002°
            // apart in latitude and 0.002° in longitude sum to 0.004, which is at most 0.005, so
            // the camera centres at zoom 16; a single point gives 0 and takes the same branch.
            val isSameLocation = (latitudeDifference + longitudeDifference) <= 0.005
            val cameraUpdate = if (isSameLocation) {
                CameraUpdateFactory.newLatLngZoom(bounds.center, 16f)
            } else {
                // Padding is 60 dp converted to pixels for this screen's density, kept as the
                // margin around the bounds.
                CameraUpdateFactory.newLatLngBounds(bounds, cameraUpdatePadding.toInt())
            }
            _cameraPosition.value = cameraUpdate
        }
    }

    init {
        // Asks the repository to refresh this dispatch; failures go to
        // ApiService.coroutineExceptionHandler instead of the scope's default handler.
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            dispatchRepository.fetchDispatch(dispatch = dispatch)
        }
        // Runs again whenever expiry or the mirrored dispatch changes; repeated starts are
        // absorbed by the isPlaying check in startSoundsAndVibration.
        combine(
            isDispatchExpired,
            _dispatch,
        ) { isDispatchExpired, dispatch ->
            if (isDispatchExpired || dispatch.dispatch_status != DispatchStatus.DISPATCHING) {
                stopSoundAndVibration()
            } else {
                startSoundsAndVibration(application)
            }
        }.launchIn(viewModelScope)
        // Each repository emission updates the mirror, the camera and the polyline.
        currentDispatch
            .onEach { dispatch ->
                dispatch?.let { _dispatch.value = dispatch }
                // updateMapBounds reads currentDispatch again with first() to get the dispatch
                // location.
                updateMapBounds()
                val encodePolyline = dispatch?.encoded_polyline
                if (encodePolyline != null) {
                    val decodedLatLng = PolyUtil.decode(encodePolyline)
                    _latLngPolylineList.value = decodedLatLng
                } else {
                    _latLngPolylineList.value = null
                }
            }
            .launchIn(viewModelScope)
        // StateFlow emits its current value on collection, so this also fits the camera once at
        // start.
        lastLocation
            .onEach {
                updateMapBounds()
            }
            .launchIn(viewModelScope)
        bottomSheetHeight
            .onEach { height ->
                if (height > 0) {
                    updateMapBounds()
                }
            }
            .launchIn(viewModelScope)
        // Ticks about once per frame so the dispatch progress is recomputed
        viewModelScope.launch {
            // The counter's value is never read; incrementing it only makes dispatchProgress emit
            // again. The loop ends when viewModelScope is cancelled.
            delay(16L)
            while (true) {
                _frameCount.value++
                delay(16L)
            }
        }
    }

    private fun startSoundsAndVibration(application: Application) {
        // Returning here keeps repeated combine emissions from restarting the sound or stacking
        // vibrations.
        if (mediaPlayer?.isPlaying == true) return

        // Frees any earlier player that was stopped or never started before a new one replaces it.
        mediaPlayer?.release()
        // create returns null if the resource can't be prepared; then there is no sound, but
        // vibration is still set up.
        mediaPlayer = MediaPlayer.create(application, R.raw.dispatch_notification)?.apply {
            isLooping = true
        }
        mediaPlayer?.start()
        // API 31 and up reach the vibrator through VibratorManager; older versions use the
        // deprecated service.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = application.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            application.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        if (vibrator?.hasVibrator() == true) {
            // Waveform of 0 ms off and 500 ms on, repeating from index 0, so it vibrates without
            // pause until cancel.
            val timings = longArrayOf(0, 500)
            vibrator?.vibrate(VibrationEffect.createWaveform(timings, 0))
        }
    }

    private fun stopSoundAndVibration() {
        // A playing player is stopped, and any player is released. The vibrator is cancelled in
        // every case.
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
        }
        mediaPlayer?.release()
        mediaPlayer = null
        vibrator?.cancel()
    }

    override fun onCleared() {
        // Stops sound and vibration before the scope goes, so neither outlives the screen.
        stopSoundAndVibration()
        super.onCleared()
    }

    // Animate Camera Position
    fun onLocationResult(lastLocation: Location?) {
        // A null result is ignored, so the last fix stays in use for camera fitting.
        if (lastLocation != null) {
            _lastLocation.value = lastLocation
        }
    }
    // Update bottom sheet height
    fun setBottomSheetHeight(height: Int) {
        _bottomSheetHeight.value = height
    }
    // User interactions
    fun onDismissClicked() {
        // This scope is not tied to viewModelScope, so the write can continue after BackPressed
        // closes the screen and the view model is cleared.
        CoroutineScope(Dispatchers.IO).launch {
            dispatchRepository.updateItem(
                item = checkNotNull(_dispatch.value).copy(
                    dispatch_status = DispatchStatus.CANCELLED,
                    is_dirty = true,
                ),
            )
        }
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.BackPressed)
        }
    }

    /**
     * The new status comes back through currentDispatch, and since it is no longer DISPATCHING,
     * the combine in init stops sound and vibration.
     */
    fun onAcceptClicked() {
        viewModelScope.launch {
            dispatchRepository.updateItem(
                item = checkNotNull(_dispatch.value).copy(
                    dispatch_status = DispatchStatus.ACCEPTED_DISPATCH,
                    is_dirty = true,
                ),
            )
        }
    }

    /**
     * Marks the dispatch COMPLETE and dirty; as with accept, the change reaches this screen
     * through currentDispatch.
     */
    fun onCompleteClick() {
        viewModelScope.launch {
            dispatchRepository.updateItem(
                item = checkNotNull(_dispatch.value).copy(dispatch_status = DispatchStatus.COMPLETE, is_dirty = true),
            )
        }
    }

    /**
     * A missed dispatch can no longer be acted on; the screen closes.
     */
    fun viewMissedDispatch() {
        viewModelScope.launch { _viewEffects.send(ViewEffects.BackPressed) }
    }

    /**
     * Navigation launches at once only when asking is turned off and a default app exists. For
     * example, ask=false with no default still shows the dialog.
     */
    fun onNavigateClicked() {
        viewModelScope.launch {
            val preferences = dataStoreRepository.userPreferencesFlow.first()
            _selectedNavigationApp.value = preferences.defaultNavigationApp
            if (!preferences.askWhichNavigationAppToUse && preferences.defaultNavigationApp != null) {
                launchNavigation()
            } else {
                _showNavigationDialog.value = true
            }
        }
    }

    /**
     * Results: a toast if no app is selected, the pro screen if METER is chosen without pro
     * enabled, otherwise a PICKING_UP insert.
     */
    fun launchNavigation() {
        val selectedApp = selectedNavigationApp.value
        if (selectedApp == null) {
            viewModelScope.launch {
                _viewEffects.send(
                    ViewEffects.ShowNetworkToast(
                        getApplication<MeterApplication>().getString(
                            R.string.navigation_app_not_selected,
                        ),
                    ),
                )
            }
            return
        }
        if (selectedApp == NavigationApp.METER && !InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
            viewModelScope.launch {
                _viewEffects.send(ViewEffects.NavigateToMeterProScreen)
            }
            return
        }
        // Copies from the repository's current row; checkNotNull throws inside this coroutine if
        // that row is null.
        CoroutineScope(Dispatchers.IO).launch {
            dispatchRepository.insertItem(
                item = checkNotNull(currentDispatch.first()).copy(
                    dispatch_status = DispatchStatus.PICKING_UP,
                    is_dirty = true,
                ),
            )
        }
    }

    /**
     * Stores the choice both for this screen and as the saved default app.
     */
    fun onNavigationOptionClicked(option: NavigationApp) {
        _selectedNavigationApp.value = option
        viewModelScope.launch {
            dataStoreRepository.setDefaultNavigationApp(option)
        }
    }

    /**
     * Uses whatever app is selected at the moment, with the same checks as launchNavigation.
     */
    fun confirmNavigation() {
        launchNavigation()
    }

    fun dismissNavigationDialog() {
        _showNavigationDialog.value = false
    }

    /**
     * Saves the preference; askNavigationAppToUse reflects it once the preferences flow emits
     * again.
     */
    fun onAskWhichNavigationAppToUseChanged(askWhichNavigationAppToUse: Boolean) {
        viewModelScope.launch {
            dataStoreRepository.setAskWhichNavigationAppToUse(
                askWhichNavigationAppToUse = askWhichNavigationAppToUse,
            )
        }
    }
}
