/*
 * Runs the riding screen for one riding mode. In init it combines the meter repository's GPS
 * accuracy with user preferences into UI state. Each navigation stop triggers a request for the
 * last known location, which comes back through onLastLocationRetrieved into the riding
 * repository. A completed trip causes navigation away from the screen. In meter mode, resuming the
 * screen checks whether GpsServiceV2 is running and restarts it from DataStore or
 * SharedPreferences state. Factory supplies singleton repositories, so clearing the view model
 * resets the shared riding repository.
 */
package midanix.ridemeter.screens.ridingv2

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import midanix.ridemeter.PostTripFlowScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.TripOptionsScreenRoute
import midanix.ridemeter.common.util.SharedPreferencesUtils
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.ridingv2.gpsservice.GpsServiceV2

class RidingViewModel(
    private val ridingMode: RidingMode,
    private val ridingRepository: RidingRepositoryV2,
    private val meterRidingRepository: MeterRidingRepository?
) : BaseViewModel<RidingUiState>(
    initialState = RidingUiState(ridingMode = ridingMode)
) {
    override val testTag: String = "riding_${ridingMode.name.lowercase()}"

    init {
        // Non-meter modes have no accuracy source, so a single null lets combine still emit on
        // preference changes, leaving no message and no error flag.
        val currentGPSAccuracyFlow = meterRidingRepository?.currentGPSAccuracy ?: kotlinx.coroutines.flow.flowOf(null)
        combine(
            currentGPSAccuracyFlow,
            dataStoreRepository.userPreferencesFlow
        ) { accuracy, preferences ->
            val message = accuracy?.let {
                StringWrapper.fromResource(R.string.gps_accuracy_value_meters, it.toInt())
            }
            // Check if current accuracy exceeds user's threshold
            val isPoor = accuracy != null && accuracy > preferences.gpsAccuracyThreshold
            updateUiState { it.copy(
                gpsAccuracy = message,
                isGpsAccuracyError = isPoor
            ) }
        }.launchIn(viewModelScope)

        // The location is requested through a view effect, and the result returns through the
        // onLastLocationRetrieved function reference.
        ridingRepository.navigationStops
            .onEach { sendViewEffect(BaseViewEffect.RequestLastKnownLocation(::onLastLocationRetrieved)) }
            .launchIn(viewModelScope)

        // Null emissions are ignored, and the feature flag is read again for every trip that
        // emits.
        meterRidingRepository?.completedTrip
            ?.onEach { trip ->
                if (trip != null) {
                    // Check if post-trip flow is enabled via feature flag
                    if (remoteConfigRepository.getBoolean("android_enable_post_trip_flow") && ridingMode == RidingMode.METER) {
                        navigateToRoute(PostTripFlowScreenRoute(trip.client_id))
                    } else {
                        navigateToRoute(TripOptionsScreenRoute(trip.client_id, shouldNavigateToTabsAfterClose = true, ridingMode = ridingMode))
                    }
                }
            }
            ?.launchIn(viewModelScope)

        // Resume duration tracking
        meterRidingRepository?.resumeDuration()
    }

    override fun onCleared() {
        super.onCleared()
        // The repository is a singleton from Factory and outlives this view model, so it is reset
        // when the view model is cleared.
        ridingRepository.resetRepository()
    }

    fun onRidingScreenResumed(context: Context) {
        // Only METER mode relies on the foreground GPS service, so other modes skip the check.
        if (ridingMode != RidingMode.METER) return
        val serviceRunning = isGpsServiceRunning(context)
        if (!serviceRunning) {
            // This is reported whenever the service is missing, even if the restart below
            // succeeds.
            SentryCrashReporter.report(RuntimeException("GPS service not running on RidingScreen resume"))
            viewModelScope.launch {
                // first() takes a single snapshot of the preferences rather than observing them.
                val prefs = dataStoreRepository.userPreferencesFlow.first()
                val rideService = prefs.selectedRideService
                val fare = prefs.selectedFare

                // The DataStore path needs both values, so if either is missing the code falls
                // back to SharedPreferences.
                if (rideService != null && fare != null) {
                    SentryLogger.d("Restarting GPS service from DataStore state")
                    val intent = Intent(context, GpsServiceV2::class.java)
                    intent.putExtra(context.getString(R.string.ride_service), rideService)
                    intent.putExtra("bundle_extra_selected_fare", fare)
                    ContextCompat.startForegroundService(context, intent)
                } else {
                    // Fallback to SharedPreferences
                    val params = midanix.ridemeter.common.util.SharedPreferencesUtils.getGpsServiceParameters(context)
                    if (params != null) {
                        SentryLogger.d("Restarting GPS service from saved SharedPreferences parameters")
                        val intent = Intent(context, GpsServiceV2::class.java)
                        intent.putExtra(context.getString(R.string.ride_service), params.rideService)
                        // In this path the fare comes from the saved ride service, not from a
                        // separate value.
                        intent.putExtra("bundle_extra_selected_fare", params.rideService.selectedFare)
                        ContextCompat.startForegroundService(context, intent)
                    } else {
                        SentryCrashReporter.report(RuntimeException("No ride state found in DataStore or SharedPreferences, cannot restart service"))
                    }
                }
            }
        }
    }

    override fun onBackNavigation() {
    }

    private fun isGpsServiceRunning(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for every running service the system will return, and the match is by
        // fully qualified class name.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (GpsServiceV2::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }

    fun onLastLocationRetrieved(location: Location?) {
        ridingRepository.setNavigationCurrentLocation(location)
    }

    @Suppress("UNCHECKED_CAST")
    class Factory(private val ridingMode: RidingMode) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // This when is exhaustive, so adding a RidingMode requires a new branch here.
            val repository = when (ridingMode) {
                RidingMode.ESTIMATE -> EstimateRidingRepository.getInstance()
                RidingMode.METER -> MeterRidingRepository.getInstance()
                RidingMode.SCHEDULED -> ScheduledRidingRepository.getInstance()
            }
            // In METER mode the same singleton is passed as both repositories, and the other modes
            // get null, which disables the meter-only flows.
            val meterRepository = when (ridingMode) {
                RidingMode.METER -> MeterRidingRepository.getInstance()
                RidingMode.ESTIMATE, RidingMode.SCHEDULED -> null
            }
            return RidingViewModel(
                ridingMode = ridingMode,
                ridingRepository = repository,
                meterRidingRepository = meterRepository
            ) as T
        }
    }
}
