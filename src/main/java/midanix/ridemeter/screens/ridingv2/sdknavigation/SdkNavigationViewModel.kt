/*
 * Drives a navigation screen from a riding repository chosen by riding mode. It merges the
 * repository's flows with two readiness flags, which the screen sets through its callbacks, and
 * turns the result into view effects for destinations, guidance start and camera mode. A separate
 * stream of user preferences and navigation activity feeds the UI state's visibility and audio
 * guidance value. Destination effects wait for onGoogleSdkNavigationReady, and camera effects wait
 * for onNavigationFragmentReady. Route status and SDK error callbacks end in a toast or an
 * analytics event.
 */
package midanix.ridemeter.screens.ridingv2.sdknavigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.libraries.navigation.ArrivalEvent
import com.google.android.libraries.navigation.NavigationApi
import com.google.android.libraries.navigation.Navigator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import midanix.ridemeter.R
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.models.toWaypoint
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.ridingv2.EstimateRidingRepository
import midanix.ridemeter.screens.ridingv2.MeterRidingRepository
import midanix.ridemeter.screens.ridingv2.RidingRepositoryV2
import midanix.ridemeter.screens.ridingv2.ScheduledRidingRepository
import midanix.ridemeter.screens.ridingv2.bottomsheet.CameraMode
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewEffect

class SdkNavigationViewModel(
    private val ridingRepository: RidingRepositoryV2,
    private val ridingMode: RidingMode,
) : BaseViewModel<SdkNavigationUiState>(SdkNavigationUiState()) {
    /**
     * The mode name is lowercased into the tag, so METER gives "riding_meter_sdk_navigation".
     */
    override val testTag: String = "riding_${ridingMode.name.lowercase()}_sdk_navigation"

    /**
     * Only onGoogleSdkNavigationReady sets this flag, and nothing here clears it, so once true it
     * keeps enabling destination effects.
     */
    private val isGoogleSdkNavigationReady = MutableStateFlow(false)

    /**
     * Unlike the SDK flag, the camera observer resets this one to false whenever navigation is
     * inactive or the fragment is not ready.
     */
    private val isNavigationFragmentReady = MutableStateFlow(false)

    init {
        // Either source emitting rebuilds the state, so a preference change updates audio guidance
        // even while visibility stays the same.
        combine(
            dataStoreRepository.userPreferencesFlow,
            ridingRepository.isNavigationActive,
        ) { preferences, navigationActive ->
            updateUiState { state ->
                state.copy(
                    isVisible = navigationActive,
                    navigatorAudioGuidance =
                        getNavigatorAudioGuidance(
                            navigatorMuteState = preferences.navigationMuteState,
                            navigatorBluetoothEnabled = preferences.isNavigationBluetoothEnabled,
                        ),
                )
            }
        }.launchIn(viewModelScope)

        // Both observers run in viewModelScope and stop when the ViewModel is cleared.
        observeNavigationStopsAndCurrentStop()
        observeCameraModeAndSendViewEffects()
    }

    fun onGoogleSdkNavigationReady() {
        isGoogleSdkNavigationReady.value = true
    }

    fun onNavigationFragmentReady() {
        isNavigationFragmentReady.value = true
    }

    private fun observeNavigationStopsAndCurrentStop() {
        // combine emits only after all four flows have produced a value, and any later change
        // sends destinations and guidance start again.
        combine(
            ridingRepository.navigationStops,
            ridingRepository.currentStopIndex,
            ridingRepository.isNavigationActive,
            isGoogleSdkNavigationReady,
        ) { stops, currentIndex, isNavigationActive, isGoogleSdkNavigationReady ->
            if (isNavigationActive && isGoogleSdkNavigationReady) {
                // Filter destinations to only show remaining stops
                // If currentIndex is null/0, we are at the start (showing all stops)
                // If currentIndex > 0, we have visited that many stops, so slice them off
                val remainingStops =
                    if (currentIndex != null && currentIndex > 0 && currentIndex < stops.size) {
                        // With 4 stops and currentIndex 1, drop gives the last 3 stops.
                        stops.drop(currentIndex)
                    } else {
                        stops
                    }

                // Because drop only runs when currentIndex is below stops.size, this list is empty
                // only when stops itself is empty.
                if (remainingStops.isEmpty()) {
                    // No remaining stops - clear the destinations
                    sendViewEffect(SdkNavigationViewEffect.MeterNavClear)
                } else {
                    val waypoints = remainingStops.map { it.toWaypoint() }
                    sendViewEffect(SdkNavigationViewEffect.MeterNavSetDestinations(waypoints))
                }
                // Guidance start follows on every qualifying emission, after either the clear or
                // the set-destinations effect.
                sendViewEffect(SdkNavigationViewEffect.MeterNavStartGuidance)
            }
        }.launchIn(viewModelScope)
    }

    private fun observeCameraModeAndSendViewEffects() {
        combine(
            ridingRepository.cameraMode,
            ridingRepository.navigationStops,
            ridingRepository.isNavigationActive,
            isNavigationFragmentReady,
        ) { cameraMode, navigationStops, isNavigationActive, isNavigationFragmentReady ->
            if (isNavigationActive && isNavigationFragmentReady) {
                // Force FOLLOWING if no stops are set
                val effectiveMode =
                    if (navigationStops.isEmpty()) {
                        // Overview has no route to frame without stops, so following is used.
                        CameraMode.FOLLOWING
                    } else {
                        cameraMode
                    }
                sendCameraModeViewEffect(effectiveMode)
            } else {
                // Reset when navigation is inactive or the fragment is not ready
                this@SdkNavigationViewModel.isNavigationFragmentReady.value = false
                // Since the flag was just cleared, the fragment must call
                // onNavigationFragmentReady again before mode effects resume. StateFlow drops
                // equal values, so the reset causes at most one extra run.
                sendCameraModeViewEffect(CameraMode.FOLLOWING)
            }
        }.launchIn(viewModelScope)
    }

    /**
     * Only the five listed statuses show the toast; every other status falls into the empty
     * branch.
     */
    fun onGoogleSdkSetDestinationsResult(routeStatus: Navigator.RouteStatus) {
        when (routeStatus) {
            Navigator.RouteStatus.NETWORK_ERROR,
            Navigator.RouteStatus.WAYPOINT_ERROR,
            Navigator.RouteStatus.LOCATION_DISABLED,
            Navigator.RouteStatus.LOCATION_UNKNOWN,
            Navigator.RouteStatus.QUOTA_CHECK_FAILED,
            -> {
                sendToast(R.string.error_starting_navigation)
            }

            else -> {}
        }
    }

    fun onGoogleSdkNavigationError(
        @NavigationApi.ErrorCode errorCode: Int,
    ) {
        // The code goes into the event name, so code 3 is tracked as
        // "google_sdk_navigation_error_3".
        analyticsRepository.track("google_sdk_navigation_error_$errorCode")
    }

    fun onWaypointArrival(arrivalEvent: ArrivalEvent) {
        // Every arrival is tracked under the same fixed event name.
        analyticsRepository.track("waypoint_arrival")
    }

    /**
     * Each camera mode maps to exactly one bottom sheet effect.
     */
    private fun sendCameraModeViewEffect(cameraMode: CameraMode) {
        when (cameraMode) {
            CameraMode.FOLLOWING -> sendViewEffect(RidingSheetViewEffect.FollowMyLocation)
            CameraMode.OVERVIEW -> sendViewEffect(RidingSheetViewEffect.ShowRouteOverview)
        }
    }

    override fun onBackNavigation() {
        // Nothing to do here
    }

    /**
     * Factory for creating SdkNavigationViewModel instances
     */
    class Factory(
        private val ridingMode: RidingMode,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: whatever modelClass is asked for, an SdkNavigationViewModel is
         * built.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Each mode gets its repository's shared instance, so view models for the same mode
            // observe the same flows.
            val repository =
                when (ridingMode) {
                    RidingMode.ESTIMATE -> EstimateRidingRepository.getInstance()
                    RidingMode.METER -> MeterRidingRepository.getInstance()
                    RidingMode.SCHEDULED -> ScheduledRidingRepository.getInstance()
                }
            return SdkNavigationViewModel(
                ridingRepository = repository,
                ridingMode = ridingMode,
            ) as T
        }
    }

    // With Bluetooth enabled, the flag 8 is added to the guidance value
    private fun getNavigatorAudioGuidance(
        navigatorMuteState: Int,
        navigatorBluetoothEnabled: Boolean,
    ) = when (navigatorMuteState) {
        // With Bluetooth on, mute state 2 becomes 10 (2 + 8), and without it stays 2.
        2 -> {
            if (navigatorBluetoothEnabled) {
                10
            } else {
                2
            }
        }

        // In the same way, 4 becomes 12 with Bluetooth on.
        4 -> {
            if (navigatorBluetoothEnabled) {
                12
            } else {
                4
            }
        }

        // State 0 and any value other than 2 or 4 give 0, whatever the Bluetooth setting.
        0 -> 0
        else -> 0
    }
}
