/*
 * Runs an incoming-dispatch screen. It watches one dispatch from the repository, decodes its route
 * polyline, and ticks a frame counter every 16 ms so the countdown fraction and the expiry flag
 * keep updating. A looping sound and vibration run until stopped. Location comes from a fused
 * client passed to initializeLocationClient, which must be called before startLocationUpdates or
 * stopLocationUpdates. updateMapBounds turns the dispatch point and the last location into a
 * camera update. Accept, dismiss and navigate write a copy of the dispatch with a new status and
 * is_dirty set, and one-shot UI events go out through a channel.
 */
package midanix.ridemeter.screens.dispatchincoming

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.media.MediaPlayer
import android.os.Build
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.PolyUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlin.math.abs
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.util.dpToPx
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.models.toLatLng
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SubscriptionRepository

class IncomingDispatchViewModel(dispatchId: String) : ViewModel() {

    private val dataStoreRepository = DataStoreRepository.getInstance()
    private val profileRepository = ProfileRepository.getInstance()
    private val dispatchRepository = DispatchRepository.getInstance()

    private val _cameraPosition = MutableStateFlow<CameraUpdate?>(null)
    val cameraPosition = _cameraPosition.asStateFlow()

    private val _lastLocation = MutableStateFlow<Location?>(null)
    val lastLocation = _lastLocation.asStateFlow()

    private val _bottomSheetHeight = MutableStateFlow(0)
    val bottomSheetHeight = _bottomSheetHeight.asStateFlow()

    private val _isDispatchExpired = MutableStateFlow(false)
    val isDispatchExpired = _isDispatchExpired.asStateFlow()

    private val _latLngPolylineList = MutableStateFlow<List<LatLng>?>(null)
    val latLngPolylineList = _latLngPolylineList.asStateFlow()

    private val _showNavigationDialog = MutableStateFlow(false)
    val showNavigationDialog = _showNavigationDialog.asStateFlow()

    private val _selectedNavigationApp = MutableStateFlow<NavigationApp?>(null)
    val selectedNavigationApp = _selectedNavigationApp.asStateFlow()


    val askNavigationAppToUse = dataStoreRepository.userPreferencesFlow.map { userPreferences ->
        userPreferences.askWhichNavigationAppToUse
    }

    /**
     * Flow of the dispatch with this id. It may emit null, and each consumer below handles the
     * null case itself.
     */
    val currentDispatchFlow = dispatchRepository.getItemById(dispatchId)

    /**
     * Keeps the last non-null dispatch seen, so accept and dismiss still have a dispatch to copy
     * if the flow later emits null.
     */
    private val _currentDispatch = MutableStateFlow<Dispatch?>(null)
    private val currentDispatch = _currentDispatch.asStateFlow()
    /**
     * Null dispatcher ids are dropped. flatMapLatest switches to the new profile flow whenever the
     * dispatcher id changes and cancels the previous one.
     */
    val dispatchProfile = currentDispatchFlow.map {
        it?.dispatcher_user_id
    }.filterNotNull().flatMapLatest { dispatcherUserId ->
        profileRepository.getItemById(dispatcherUserId)
    }

    private val _frameCount = MutableStateFlow(0) // Used to drive the updates
    /**
     * Recomputed on every frame tick (about 60 per second) and on every dispatch emission. Because
     * createdTime is expiration minus threshold, totalDuration always equals the threshold.
     * Example: threshold 30000 ms and 15000 ms elapsed gives 0.5. Past expiry the fraction keeps
     * growing beyond 1.
     */
    val dispatchProgress = _frameCount.combine(currentDispatchFlow) { _, dispatch ->
        if (dispatch == null) return@combine 0f
        // The creation time is not stored on the dispatch, so it is derived by stepping back one
        // threshold from the expiration.
        val createdTime = dispatch.expiration_time_stamp_ms - dispatch.dispatch_time_out_threshold_ms
        val timeOutThreshold = dispatch.dispatch_time_out_threshold_ms
        val now = System.currentTimeMillis()
        val totalDuration = dispatch.expiration_time_stamp_ms - createdTime
        val elapsed = now - createdTime

        // Latches the expired flag. Nothing in this class sets it back to false.
        if (elapsed > timeOutThreshold) {
            _isDispatchExpired.value = true
        }

        elapsed / totalDuration.toFloat()
    }

    private val _isLoading = MutableStateFlow(false)
    private val isLoading = _isLoading.asStateFlow()

    /**
     * A default Channel has no buffer, so send suspends until the screen collects. receiveAsFlow
     * hands each effect to one collector only.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects = _viewEffects.receiveAsFlow()

    /**
     * Kept so that stopSoundAndVibration can stop and release whatever startSoundsAndVibration
     * created.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    /**
     * Reading this before initializeLocationClient throws UninitializedPropertyAccessException, so
     * the start and stop location methods depend on that call.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Stores the location and then removes itself, so each startLocationUpdates call takes a
     * single live fix.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            _lastLocation.value = locationResult.lastLocation
            stopLocationUpdates()
        }
    }

    init {
        // A non-null dispatch replaces the cached copy. The polyline list is decoded when an
        // encoded polyline exists, and set to null otherwise, including when the dispatch itself
        // is null.
        currentDispatchFlow.onEach { latestDispatch ->
            latestDispatch?.let {
                _currentDispatch.value = latestDispatch
            }
            latestDispatch?.encoded_polyline?.let {
                val decodedPolyline = PolyUtil.decode(it)
                _latLngPolylineList.value = decodedPolyline
            } ?: run {
                _latLngPolylineList.value = null
            }
        }.launchIn(viewModelScope)

        // Runs until viewModelScope is cancelled when the view model is cleared. The 16 ms delay
        // gives roughly 60 ticks per second.
        viewModelScope.launch {
            while (true) {
                delay(16L)
                _frameCount.value += 1
            }
        }
    }

    fun fetchDispatch(currDispatch: Dispatch) {
        // Failures from the fetch go to the shared ApiService handler instead of crashing the
        // scope.
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            dispatchRepository.fetchDispatch(currDispatch)
        }
    }


    @SuppressLint("MissingPermission")
    fun initializeLocationClient(client: FusedLocationProviderClient) {
        fusedLocationClient = client
    }

    @SuppressLint("MissingPermission")
    fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        // High-accuracy request with a 50 ms interval. The callback stops updates after the first
        // result anyway.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 50L).build()

        fusedLocationClient.run {
            // The cached last-known location is applied right away through onLocationResult, which
            // ignores null, while the live request runs on the main looper.
            lastLocation.addOnSuccessListener { location: Location? ->
                this@IncomingDispatchViewModel.onLocationResult(location)
            }

            requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper(),
            )
        }
    }

    fun startSoundsAndVibration(context: Context) {
        // Guard against restarting while the sound is already playing. A player that exists but
        // has stopped is released and replaced.
        if (mediaPlayer?.isPlaying == true) {
            return
        }

        mediaPlayer?.release()
        // MediaPlayer.create can return null. In that case no sound plays, but vibration still
        // starts.
        mediaPlayer = MediaPlayer.create(context, R.raw.dispatch_notification)?.apply {
            isLooping = true
            start()
        }
        // VibratorManager exists only from API 31 (S). Older releases use the deprecated vibrator
        // service.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            // For versions below 12, use the older vibrator service
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        vibrator?.apply {
            if (hasVibrator()) {
                // Waveform timings alternate off and on, starting with off. That gives 0 ms off
                // and 500 ms on, and repeat index 0 loops the pattern until cancel().
                val mPattern = longArrayOf(0, 500)
                vibrate(
                    VibrationEffect.createWaveform(mPattern, 0),
                )
            }
        }
    }

    fun stopSoundAndVibration() {
        // A playing player is stopped, and any player is released. The vibrator is cancelled in
        // every case.
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
        }
        mediaPlayer?.release()
        mediaPlayer = null
        vibrator?.cancel()
    }


    suspend fun updateMapBounds(context: Context) {
        val latLngList = mutableListOf<LatLng>()
        // Reads only the dispatch's current value; later changes need another call.
        val dispatch = currentDispatchFlow.first()
        dispatch?.dispatch_location?.run {
            val dispatchLatLng = dispatch_location.toLatLng()
            latLngList.add(dispatchLatLng)
        }

        // The point list holds at most two entries: the dispatch location and the last device
        // location.
        _lastLocation.value?.run {
            val myLatLng = LatLng(latitude, longitude)
            latLngList.add(myLatLng)
        }

        if (latLngList.isNotEmpty()) {
            val boundsBuilder = LatLngBounds.builder()
            latLngList.forEach {
                boundsBuilder.include(it)
            }
            val bounds = boundsBuilder.build()
            val northeast = bounds.northeast
            val southwest = bounds.southwest

            // Padding is converted to pixels because newLatLngBounds takes pixels.
            val padding = context.dpToPx(60f) // offset from edges of the map
            val deltaLatitude = abs(northeast.latitude - southwest.latitude)
            val deltaLongitude = abs(northeast.longitude - southwest.longitude)
            val zoomThreshold = 0.005

            // Example: points 0.002° apart in both latitude and longitude sum to 0.004, which is
            // at or under 0.005, so the camera centers at zoom 16. A single point sums to 0 and
            // also takes this branch, so the bounds fit never runs on a zero-size box.
            val cameraUpdate = if (deltaLatitude + deltaLongitude <= zoomThreshold) {
                // Points are too close, set zoom level directly
                CameraUpdateFactory.newLatLngZoom(bounds.center, 16f) // Set desired zoom level
            } else {
                // Points are far enough apart, use bounds
                CameraUpdateFactory.newLatLngBounds(bounds, padding)
            }
            _cameraPosition.value = cameraUpdate
        }
    }

    fun onAskWhichNavigationAppToUseChanged(askWhichNavigationAppToUse: Boolean) {
        viewModelScope.launch {
            dataStoreRepository.setAskWhichNavigationAppToUse(askWhichNavigationAppToUse)
        }
    }

    fun onLocationResult(lastLocation: Location?) {
        // A null location returns early and keeps the previous value.
        _lastLocation.value = lastLocation ?: return
    }

    fun onDismissClicked() {
        // This scope is not tied to viewModelScope, so the cancellation write is not cancelled
        // when the view model is cleared after BackPressed closes the screen. requireNotNull
        // throws if no dispatch has been received yet.
        CoroutineScope(Dispatchers.IO).launch {
            val dispatch = requireNotNull(_currentDispatch.value)
            dispatchRepository.updateItem(
                dispatch.copy(
                    dispatch_status = DispatchStatus.CANCELLED,
                    is_dirty = true,
                ),
            )
        }

        viewModelScope.launch {
            _viewEffects.send(ViewEffects.BackPressed)
        }
    }

    fun onAcceptClicked() {
        // The event is tracked before the status update is launched, regardless of whether that
        // update succeeds.
        AnalyticsRepository.getInstance().track("dispatch_accepted")
        viewModelScope.launch {
            val dispatch = requireNotNull(_currentDispatch.value)
            dispatchRepository.updateItem(
                dispatch.copy(
                    dispatch_status = DispatchStatus.ACCEPTED_DISPATCH,
                    is_dirty = true,
                ),
            )
        }
    }

    fun onNavigateClicked() {
        viewModelScope.launch {
            // Reads the preferences once. The saved default is preselected, and navigation starts
            // directly only when asking is off and a default exists; otherwise the chooser dialog
            // opens.
            val userPreferences = dataStoreRepository.userPreferencesFlow.first()
            _selectedNavigationApp.value = userPreferences.defaultNavigationApp

            if (!userPreferences.askWhichNavigationAppToUse && userPreferences.defaultNavigationApp != null) {
                launchNavigation()
            } else {
                _showNavigationDialog.value = true
            }
        }
    }

    fun launchNavigation() {
        // With no app selected, a toast effect is sent and nothing is written.
        val selectedNavigationApp = selectedNavigationApp.value ?: run {
            viewModelScope.launch {
                _viewEffects.send(ViewEffects.ShowNetworkToast(R.string.navigation_app_not_selected))
            }
            return
        }
        val isMeterProEnabled = SubscriptionRepository.getInstance().isMeterProEnabled.value
        // The METER option requires the subscription. Without it the screen is sent to the upgrade
        // flow instead.
        if (selectedNavigationApp == NavigationApp.METER && !isMeterProEnabled) {
            viewModelScope.launch {
                _viewEffects.send(ViewEffects.NavigateToMeterProScreen)
            }
            return
        }
        // Unlike accept and dismiss, this reads the dispatch flow's current value rather than the
        // cached copy, and writes PICKING_UP through insertItem.
        CoroutineScope(Dispatchers.IO).launch {
            val dispatch = requireNotNull(currentDispatchFlow.first())
            dispatchRepository.insertItem(
                dispatch.copy(
                    dispatch_status = DispatchStatus.PICKING_UP,
                    is_dirty = true,
                ),
            )
        }
    }

    fun onNavigationOptionClicked(option: NavigationApp) {
        // The choice is applied at once in memory and also saved as the default for later prompts.
        _selectedNavigationApp.value = option

        viewModelScope.launch {
            dataStoreRepository.setDefaultNavigationApp(option)
        }
    }

    fun confirmNavigation() {
        launchNavigation()
    }

    fun dismissNavigationDialog() {
        _showNavigationDialog.value = false
    }

    fun clearLocationHistory() {
        _lastLocation.value = null
    }


    /**
     * One-shot events sent through the viewModelEffects channel for the screen to act on.
     */
    sealed class ViewEffects {
        data object BackPressed : ViewEffects()
        class LaunchNavigation(
            val dispatch: Dispatch,
            val selectedNavigationApp: NavigationApp,
        ) : ViewEffects()

        data object NavigateToMeterProScreen : ViewEffects()

        class ShowNetworkToast(@StringRes val toastStringRes: Int) : ViewEffects()
    }

    /**
     * Needed because the view model takes a dispatch id in its constructor, which the default
     * factory cannot supply.
     */
    class Factory(private val dispatchId: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = IncomingDispatchViewModel(dispatchId) as T
    }
}
