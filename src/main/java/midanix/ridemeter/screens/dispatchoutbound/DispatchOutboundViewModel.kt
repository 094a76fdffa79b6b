/*
 * Drives the outbound dispatch popup. Construction starts three coroutines on viewModelScope. One
 * streams the target user's profile. One replaces the dispatch whenever the repository's outbound
 * dispatch emits a non-null value. One increments frameCount about every 16 ms, so observers get a
 * fresh state to re-read expiry and progress, which are computed from the wall clock rather than
 * stored. Accepting stops feedback and calls the repository while isLoading is set, and dismissing
 * asks the repository to close the dispatch.
 */
package midanix.ridemeter.screens.dispatchoutbound

import android.media.MediaPlayer
import android.os.Vibrator
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.Profile
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.screens.base.BaseViewModel

class DispatchOutboundViewModel(
    dispatch: Dispatch,
) : BaseViewModel<DispatchOutboundUiState>(
        DispatchOutboundUiState(dispatch = dispatch),
    ) {
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    override val testTag: String = "dispatch_outbound"

    private val fleetRepository = FleetRepository.getInstance()
    private val dispatchRepository = DispatchRepository.getInstance()

    /**
     * Resolved once from the constructor's dispatch, so later dispatch updates from the repository
     * do not change which profile is followed.
     */
    private val outboundDispatchDisplayUserFlow: Flow<Profile?> =
        ProfileRepository.getInstance().getItemById(currentState.dispatch.target_user_id)

    init {
        viewModelScope.launch {
            outboundDispatchDisplayUserFlow.collect { profile ->
                updateUiState { currentState ->
                    currentState.copy(
                        displayUser = profile,
                    )
                }
            }
        }

        // The popup shows the outbound dispatch as the repository follows it (accepted by the driver).
        viewModelScope.launch {
            // Null emissions are skipped, so the non-nullable dispatch in state keeps its last
            // value.
            dispatchRepository.outboundDispatch.filterNotNull().collect { dispatch ->
                updateUiState { it.copy(dispatch = dispatch) }
            }
        }

        // Launch a coroutine that updates the frame count 60 times a second.
        viewModelScope.launch {
            while (true) {
                // Each tick takes 16 ms plus update time, so it runs slightly under 60 per second,
                // until viewModelScope is cancelled.
                delay(16) // 60 FPS
                updateUiState { currentState ->
                    currentState.copy(frameCount = currentState.frameCount + 1)
                }
            }
        }
    }

    fun isDispatchExpired(): Boolean {
        val dispatch = currentState.dispatch
        val timeToFinishDispatch = dispatch.expiration_time_stamp_ms
        // Subtracting the threshold and comparing elapsed against it reduces to now > expiration.
        // With expiration 100000 and threshold 30000, the start is 70000, and at 100001 elapsed is
        // 30001, so the dispatch is expired.
        val startingTime = timeToFinishDispatch - dispatch.dispatch_time_out_threshold_ms
        val elapsed: Long = System.currentTimeMillis() - startingTime
        return elapsed > dispatch.dispatch_time_out_threshold_ms
    }

    fun calculateDispatchProgress(): Float {
        val dispatch = currentState.dispatch
        val timeToFinishDispatch = dispatch.expiration_time_stamp_ms
        val startingTime = timeToFinishDispatch - dispatch.dispatch_time_out_threshold_ms
        val elapsed: Long = System.currentTimeMillis() - startingTime
        // The denominator equals the threshold. With the numbers above, now 85000 gives 15000 /
        // 30000 = 0.5. The result is not clamped, so it exceeds 1 after expiry, and a zero
        // threshold yields a float infinity or NaN.
        return elapsed.toFloat() / (timeToFinishDispatch - startingTime).toFloat()
    }

    private fun stopSoundAndVibration() {
        // Stop and release run only while the player is playing; the vibrator cancel runs either
        // way.
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        }
        vibrator?.cancel()
    }

    fun acceptDispatch() {
        // Feedback stops on tap, before the network call starts.
        stopSoundAndVibration()
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            updateUiState { it.copy(isLoading = true) }
            try {
                // The id is read from state when the coroutine runs, so it targets the latest
                // dispatch pushed by the repository.
                val response = dispatchRepository.acceptDispatch(currentState.dispatch.id)
                if (!response.isSuccessful) {
                    sendNetworkErrorToast()
                }
            } catch (e: Throwable) {
                // Any throwable is reported and gets the same toast as an unsuccessful response.
                SentryCrashReporter.report(e)
                sendNetworkErrorToast()
            }
            // This is reached on both success and failure, so isLoading never stays true after the
            // call completes.
            updateUiState { it.copy(isLoading = false) }
        }
    }

    fun dismissDispatch() {
        // No local state changes here.
        dispatchRepository.closeDispatch()
    }

    class Factory(private val dispatch: Dispatch) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked, so create returns this view model for any requested modelClass.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DispatchOutboundViewModel(dispatch) as T
    }
}
