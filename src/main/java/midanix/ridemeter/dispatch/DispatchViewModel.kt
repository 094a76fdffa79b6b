/*
 * Drives the incoming-dispatch screen from the fleet repository's outbound dispatch stream. Each
 * emission becomes the current dispatch, and a frame-rate ticker combined with it produces a
 * progress fraction and an expiry flag. Accept and navigation requests go out through the
 * repository or as one-shot view effects sent over a channel, and network failures turn into toast
 * effects.
 */
package midanix.ridemeter.dispatch

import android.app.Application
import android.media.MediaPlayer
import android.os.Vibrator
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import midanix.ridemeter.MeterApplication
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.api.ApiService.DispatchResponseBody
import midanix.ridemeter.fleet.FleetRepository
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository

class DispatchViewModel(
    application: Application,
    private val fleetRepository: FleetRepository,
    private val dataStoreRepository: DataStoreRepository,
    private val supabaseRepository: SupabaseRealtimeRepository
) : AndroidViewModel(application) {

    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    private val _isDispatchExpired = MutableStateFlow(false)
    val isDispatchExpired: StateFlow<Boolean> = _isDispatchExpired.asStateFlow()

    /**
     * The only source that changes the current dispatch in this class; dismissDispatch only
     * affects it if the repository emits again.
     */
    private val outboundDispatch: StateFlow<DispatchResponseBody?> = fleetRepository.outboundDispatch

    private val _currentDispatch: MutableStateFlow<DispatchResponseBody?> = MutableStateFlow(null)
    val currentDispatch: StateFlow<DispatchResponseBody?> = _currentDispatch.asStateFlow()

    private val _isOutboundDispatch = MutableStateFlow(false)
    val isOutboundDispatch: StateFlow<Boolean> = _isOutboundDispatch.asStateFlow()

    private val _frameCount = MutableStateFlow(0)
    /**
     * A cold combine, so the progress values and the expiry side effect are worked out only while
     * a collector is active.
     */
    val dispatchProgress: Flow<Float> =
        _frameCount.combine(currentDispatch) { _, dispatchBody: DispatchResponseBody? ->
            if (dispatchBody == null) {
                _isDispatchExpired.value = false
                return@combine 0f
            }

            val expirationTimestamp = dispatchBody.dispatch.expiration_time_stamp_ms
            val timeOutThresholdMs = dispatchBody.dispatch.dispatch_time_out_threshold_ms
            // The window starts threshold milliseconds before expiry, so totalDuration always
            // equals the threshold. Example: expiry 10000, threshold 5000, now 7000 gives an
            // elapsed time of 2000 and progress 0.4.
            val expirationStart = expirationTimestamp - timeOutThresholdMs
            val now = System.currentTimeMillis()
            val totalDuration = expirationTimestamp - expirationStart
            val elapsed = now - expirationStart

            // True once now passes the expiration timestamp. The flag only goes back to false when
            // the dispatch becomes null, so a later unexpired dispatch does not clear it.
            if (elapsed > timeOutThresholdMs) {
                _isDispatchExpired.value = true
            }

            // Not clamped: it is negative before the window starts and above 1 after expiry.
            elapsed.toFloat() / totalDuration.toFloat()
        }

    private val _isLoading: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()

    init {
        outboundDispatch
            .onEach {
                _currentDispatch.value = it
                // Set to true for every emission, including null.
                _isOutboundDispatch.value = true
                if (it != null) {
                    stopSoundAndVibration()
                }
            }
            .launchIn(viewModelScope)

        // Tick about once per frame so dispatchProgress is recomputed continuously.
        viewModelScope.launch {
            // Runs every 16 ms for as long as viewModelScope lives, only to make combine recompute
            // with the current time.
            delay(16L)

            while (true) {
                _frameCount.value++
                delay(16L)
            }
        }
    }

    private fun stopSoundAndVibration() {
        // The player is stopped and released only while it is playing; the vibrator is cancelled
        // either way.
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        }
        vibrator?.cancel()
    }

    fun acceptDispatch() {
        stopSoundAndVibration()

        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            _isLoading.value = true
            try {
                val response =
                    fleetRepository.acceptDispatch(checkNotNull(_currentDispatch.value?.dispatch?.id))
                if (!response.isSuccessful) {
                    sendNetworkErrorToast()
                }
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
                sendNetworkErrorToast()
            }
            // Reached after both success and failure, so the loading indicator always clears.
            _isLoading.value = false

        }
    }

    private suspend fun sendNetworkErrorToast() {
        // The channel has no buffer, so this suspends until the view collects the effect.
        _viewEffects.send(
            ViewEffects.ShowNetworkToast(
                getApplication<MeterApplication>().getString(
                    R.string.network_error
                )
            )
        )
    }

    fun dismissDispatch() {
        fleetRepository.closeDispatch()
    }

    fun launchNavigation() {
        // Needs a current dispatch; without one, checkNotNull throws inside this coroutine.
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.LaunchNavigation(dispatch = checkNotNull(currentDispatch.value?.dispatch)))
        }
    }

    /**
     * The realtime repository is not passed in but comes from its shared getInstance().
     */
    class Factory(
        private val application: Application,
        private val fleetRepository: FleetRepository,
        private val dataStoreRepository: DataStoreRepository
    ) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return DispatchViewModel(
                application,
                fleetRepository,
                dataStoreRepository,
                SupabaseRealtimeRepository.getInstance()
            ) as T
        }
    }

    /**
     * One-shot events for the view, delivered once each through the channel instead of being held
     * as state.
     */
    sealed class ViewEffects {
        class ShowNetworkToast(val toastText: String) : ViewEffects()
        class LaunchNavigation(val dispatch: Dispatch) : ViewEffects()
    }
}
