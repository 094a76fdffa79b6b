package midanix.ridemeter.screens.dispatchincomingv2

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.RidingFragmentRoute
import midanix.ridemeter.models.DispatchStatus
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.dispatchincoming.convertDurationStringToMinutes
import midanix.ridemeter.screens.dispatchincoming.formatDistance

class IncomingDispatchViewModel(
    dispatchId: String,
    private val context: Context,
    private val dispatchRepository: DispatchRepository,
    dataStoreRepository: DataStoreRepository
) : BaseViewModel<IncomingDispatchUiState>(
    initialState = IncomingDispatchUiState(),
    dataStoreRepository = dataStoreRepository
) {

    override val testTag = "incoming_dispatch"

    private val _currentDispatchFlow = dispatchRepository.getItemById(dispatchId)

    // Internal state for frame updates
    private val _frameCount = MutableStateFlow(0)

    private val _missedDispatchTimestamp = MutableStateFlow<Long?>(null)
    private val _missedDispatchFadedOut = MutableStateFlow(false)
    private val dismissedMissedDispatches = mutableSetOf<String>()

    // Media resources
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    init {
        // Any source emitting re-runs this block, and _frameCount ticks every 16 ms, so everything
        // below is recomputed about 60 times a second from the wall clock. Expiry, progress and
        // fade alpha advance even when the dispatch itself does not change.
        combine(
            _currentDispatchFlow,
            dataStoreRepository.userPreferencesFlow,
            _frameCount,
            dispatchRepository.incomingDispatch,
            dispatchRepository.isIncomingDispatchDialogVisible
        ) { dispatch, userPrefs, _, incomingDispatch, isDialogVisible ->

            if (dispatch == null) return@combine Unit

            // Calculate time progress
            val epocExpiryMs = dispatch.expiration_time_stamp_ms
            val thresholdMs = dispatch.dispatch_time_out_threshold_ms
            val epocStartMs = epocExpiryMs - thresholdMs
            val currentTime = System.currentTimeMillis()

            // Always equals thresholdMs. Example: expiry 100000, threshold 30000 gives start
            // 70000; at 85000 elapsed is 15000 and the progress fraction is 0.5. The fraction is
            // not clamped, so it goes above 1 after expiry. A zero threshold gives Infinity or NaN
            // from the float division rather than throwing.
            val epocDuration = epocExpiryMs - epocStartMs
            val epocTimeElapsed = currentTime - epocStartMs
            // Strictly greater: at exactly the threshold the dispatch still counts as live.
            val isExpired = epocTimeElapsed > thresholdMs

            // Calculate progress
            val timeProgressFraction = epocTimeElapsed.toFloat() / epocDuration.toFloat()

            // Handle media lifecycle
            if (!isExpired && dispatch.dispatch_status == DispatchStatus.DISPATCHING) {
                // Reached on every tick; startSoundsAndVibration returns early while the player is
                // playing, so the loop is not restarted each frame.
                startSoundsAndVibration(context)
            } else if (isExpired || dispatch.dispatch_status != DispatchStatus.DISPATCHING) {
                stopSoundAndVibration()
            }

            // Calculate derived values
            val hasDistance = dispatch.distance_meters != null
            val hasDestination = dispatch.dispatch_destination != null
            val showMapBox = hasDistance && hasDestination

            // An empty note is treated the same as no note.
            val notesForDriver = dispatch.notes_for_driver?.takeIf { it.isNotEmpty() }
            val viewDispatchButton =
                dispatch.dispatch_status == DispatchStatus.DISPATCHING ||
                dispatch.dispatch_status == DispatchStatus.CANCELLED

            val statusText =
                when {
                    // Expiry is checked first, so any expired dispatch reads as missed whatever
                    // its status.
                    isExpired -> StringWrapper.fromResource(R.string.missed_dispatch)
                    dispatch.dispatch_status == DispatchStatus.DISPATCHING -> StringWrapper.fromResource(R.string.incoming_dispatch)
                    dispatch.dispatch_status == DispatchStatus.ACCEPTED_DISPATCH -> StringWrapper.fromResource(R.string.dispatch_accepted)
                    dispatch.dispatch_status == DispatchStatus.CANCELLED -> StringWrapper.fromResource(R.string.missed_dispatch)
                    dispatch.dispatch_status == DispatchStatus.COMPLETE -> StringWrapper.fromResource(R.string.completed_dispatch)
                    else -> StringWrapper.fromResource(R.string.incoming_dispatch)
                }

            val isOpenDispatch =
                dispatch.dispatch_status != DispatchStatus.COMPLETE &&
                !isExpired &&
                dispatch.dispatch_status == DispatchStatus.DISPATCHING
            // Any expired dispatch that is not COMPLETE counts as missed, including accepted or
            // cancelled ones.
            val isMissedDispatch = dispatch.dispatch_status != DispatchStatus.COMPLETE && isExpired
            val isCurrentDispatch =
                dispatch.dispatch_status != DispatchStatus.COMPLETE &&
                !isExpired &&
                dispatch.dispatch_status == DispatchStatus.DISPATCHING

            val dispatchFrom = StringWrapper.fromResource(R.string.dispatch_from, dispatch.dispatcher_user_id)

            val pickupDistanceString = dispatch.distance_meters?.let { distanceMeters ->
                val km = distanceMeters.toInt()
                // With no preferences or no selected fare, distance is formatted as non-metric.
                val isMetric = userPrefs?.selectedFare?.metric ?: false
                // A missing duration is treated as zero seconds.
                val time = convertDurationStringToMinutes(dispatch.duration ?: "0s")
                val unit = formatDistance(km, isMetric)
                context.getString(R.string.pickup, time, unit)
            }
            val pickupAddress = dispatch.dispatch_location.address
            val destinationSubtitle = if (hasDestination) {
                context.getString(R.string.drop_off_destination)
            } else null
            val destinationAddress = dispatch.dispatch_destination?.address

            // Handle missed dispatch timestamp tracking
            val existingTimestamp = _missedDispatchTimestamp.value
            // The fade timer starts only once per expiry: the dispatch must still be DISPATCHING
            // and no timestamp may be set yet.
            if (isExpired && dispatch.dispatch_status == DispatchStatus.DISPATCHING && existingTimestamp == null && !dismissedMissedDispatches.contains(dispatch.id)) {
                _missedDispatchTimestamp.value = System.currentTimeMillis()
                dismissedMissedDispatches.add(dispatch.id)
                // Start fade out timer
                startMissedDispatchFadeOut()
            }

            // Calculate card visibility
            val visibleCard = when {
                // Branch order matters: cancelled-but-live and faded-out are rejected before the
                // accepted and dispatching cases can show the card.
                incomingDispatch == null -> false
                // Don't show cancelled dispatches unless they are missed dispatches
                dispatch.dispatch_status == DispatchStatus.CANCELLED && !isExpired -> false
                // Don't show if fading out
                _missedDispatchFadedOut.value -> false
                // Show if dispatching or accepted
                dispatch.dispatch_status == DispatchStatus.DISPATCHING && !isExpired -> true
                dispatch.dispatch_status == DispatchStatus.ACCEPTED_DISPATCH -> true
                // Show missed dispatches that are still fading
                isExpired && _missedDispatchTimestamp.value != null -> {
                    val elapsed = System.currentTimeMillis() - _missedDispatchTimestamp.value!!
                    // The 5000 ms window must match the delay in startMissedDispatchFadeOut, which
                    // marks the dispatch read when it ends.
                    elapsed < 5000 // 3s show + 2s fade = 5s total
                }
                else -> false
            }

            // Calculate alpha for missed dispatch fade
            val fadeAlpha = if (isExpired && _missedDispatchTimestamp.value != null && visibleCard) {
                val analysisStartTime = _missedDispatchTimestamp.value!!
                val elapsed = System.currentTimeMillis() - analysisStartTime
                when {
                    elapsed < 3000 -> 1f // First 3 seconds: fully visible
                    // Linear fade from 3000 to 5000 ms. For example, elapsed 4000 gives 1 -
                    // 1000/2000 = 0.5.
                    elapsed < 5000 -> 1f - ((elapsed - 3000) / 2000f) // Then fade out over 2 seconds
                    else -> 0f
                }
            } else 1f

            updateUiState { currentState ->
                currentState.copy(
                    currentDispatch = dispatch,
                    isDispatchExpired = isExpired,
                    dialogTitle = statusText,
                    isDispatchProgressIndicatorVisible = viewDispatchButton,
                    dispatchProgress = timeProgressFraction,
                    isPickUpInfoVisible = hasDistance,
                    pickupHeadlineText = pickupDistanceString,
                    pickupAddressText = pickupAddress,
                    isDownArrowVisible = showMapBox,
                    isDropOffInfoVisible = hasDestination,
                    dropOffHeadlineText = destinationSubtitle,
                    dropOffAddressText = destinationAddress,
                    dispatchFromText = dispatchFrom,
                    driverNotesText = notesForDriver,
                    isAcceptButtonVisible = isOpenDispatch,
                    isDismissButtonVisible = isMissedDispatch,
                    isDeclineButtonVisible = isCurrentDispatch,
                    isFabVisible = visibleCard,
                    isDialogVisible = isDialogVisible,
                    fabAlpha = fadeAlpha,
                    missedDispatchFadedOut = _missedDispatchFadedOut.value
                )
            }
        }.launchIn(viewModelScope)

        // Simple frame ticker to drive animations
        viewModelScope.launch {
            while (true) {
                // 16 ms gives about 62 ticks per second; the count is only used to force
                // recomputation.
                delay(16) // ~60fps
                _frameCount.value++
            }
        }
    }

    fun startSoundsAndVibration(context: Context) {
        // This guard keeps repeated calls from the per-frame block from creating a new player.
        if (mediaPlayer?.isPlaying == true) return

        mediaPlayer?.release()

        mediaPlayer =
            MediaPlayer.create(context, R.raw.dispatch_notification)?.apply {
                isLooping = true
                start()
            }

        // Setup vibrator
        vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // VibratorManager is required from API 31; older devices use the deprecated
                // service.
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

        if (vibrator?.hasVibrator() == true) {
            val pattern = longArrayOf(0, 500) // start after 0ms, vibrate for 500ms
            // A repeat index of 0 loops the whole pattern (0 ms wait, 500 ms buzz) until cancel()
            // is called.
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0)) // repeat indefinitely
        }
    }

    fun stopSoundAndVibration() {
        // A playing player is stopped, and any player is released. The reference is cleared so the next
        // start creates a new one.
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
        }
        mediaPlayer?.release()
        mediaPlayer = null
        // Cancelled regardless of the player, so vibration stops even when no sound was playing.
        vibrator?.cancel()
    }

    override fun onCleared() {
        super.onCleared()
        // Keeps the looping sound and vibration from outliving the ViewModel.
        stopSoundAndVibration()
    }

    fun onAcceptDispatchClicked() {
        AnalyticsRepository.getInstance().track("dispatch_accepted")
        // Stop sound and vibration immediately
        stopSoundAndVibration()

        // The status write runs asynchronously; accepting, clearing and navigation below do not
        // wait for it.
        viewModelScope.launch {
            _currentDispatchFlow.first()?.let {
                dispatchRepository.updateItem(it.copy(dispatch_status = DispatchStatus.ACCEPTED_DISPATCH, is_dirty = true))
            }
        }

        val incomingDispatch = dispatchRepository.acceptIncomingDispatch()

        // Pass the rich Dispatch object along
        dispatchRepository.setActiveDispatchRide(incomingDispatch)
        // Cleared only after the accepted dispatch has been handed to the active ride.
        dispatchRepository.clearIncomingDispatch() // clear dispatchRepository
        // Check if new riding screen refactor is enabled
        val remoteConfigRepository = RemoteConfigRepository.getInstance()
        // A remote flag selects which riding screen the route opens.
        val isNewRidingScreenEnabled = remoteConfigRepository.getBoolean(
            "android_enable_riding_screen_refactor"
        )

        navigateToRoute(RidingFragmentRoute(incomingDispatch, null, useRidingScreenV2 = isNewRidingScreenEnabled))
    }

    fun onDeclineDispatchClicked() {
        // Declining goes through a confirmation dialog; only the positive button reaches
        // confirmDeclineDispatch.
        updateUiState { currentState ->
            currentState.copy(
                generalAlertDialog =
                    GeneralAlertDialog(
                        isConfirmButtonVisible = true,
                        titleRes = R.string.decline_dispatch,
                        messageRes = R.string.decline_dispatch_confirmation_message,
                        onConfirmButtonTapped = { confirmDeclineDispatch() },
                        confirmButtonStringRes = R.string.decline,
                        isDismissButtonVisible = true,
                        dismissButtonStringRes = R.string.cancel,
                        onDismissButtonTapped = { dismissDeclineConfirmation() },
                        onDismissRequest = { dismissDeclineConfirmation() },
                        testTag = "incoming_dispatch_decline_confirmation_dialog"
                    )
            )
        }
    }

    private fun confirmDeclineDispatch() {
        // Sound stops before the asynchronous write, so it ends immediately on confirmation.
        stopSoundAndVibration()
        updateUiState { currentState ->
            currentState.copy(generalAlertDialog = null)
        }

        viewModelScope.launch {
            _currentDispatchFlow.first()?.let {
                dispatchRepository.updateItem(it.copy(dispatch_status = DispatchStatus.CANCELLED, is_dirty = true))
                // Clearing happens only after the update, and only if the dispatch exists.
                dispatchRepository.clearIncomingDispatch()
            }
        }
    }

    private fun dismissDeclineConfirmation() {
        updateUiState { currentState ->
            currentState.copy(generalAlertDialog = null)
        }
    }

    fun onDismissDialogClicked() {
        viewModelScope.launch {
            _currentDispatchFlow.first()?.let {
                dispatchRepository.updateItem(
                    it.copy(
                        has_target_viewed = true,
                        is_dirty = true
                    )
                )
            }
        }
        // The dialog is hidden at once, without waiting for the read flags to be written.
        dispatchRepository.hideIncomingDispatchDialog()
    }

    fun onFabClicked() {
        dispatchRepository.showIncomingDispatchDialog()
    }

    private fun startMissedDispatchFadeOut() {
        viewModelScope.launch {
            // After the fade window ends, the dispatch is marked read and acknowledged, then the
            // card is hidden.
            delay(5000) // 5 seconds total
            _currentDispatchFlow.first()?.let {
                dispatchRepository.updateItem(
                    it.copy(
                        has_target_viewed = true,
                        is_dirty = true
                    )
                )
            }
            // fadedOut is set before the timestamp is cleared, so visibleCard stays false once the
            // timestamp is gone.
            _missedDispatchFadedOut.value = true
            _missedDispatchTimestamp.value = null
        }
    }

    class Factory(private val dispatchId: String, private val context: Context) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val dispatchRepository = DispatchRepository.getInstance()
            val dataStoreRepository = DataStoreRepository.getInstance()

            // modelClass is not checked; this factory always builds an IncomingDispatchViewModel.
            @Suppress("UNCHECKED_CAST")
            return IncomingDispatchViewModel(
                dispatchId,
                context,
                dispatchRepository,
                dataStoreRepository,
            ) as T
        }
    }
}
