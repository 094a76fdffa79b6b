/*
 * Backs the fleet map screen: it turns fleet members into list rows with distances, moves the map
 * camera to fit recent driver positions, polls the fleet repository on a timer and sends dispatch
 * requests. Screen state is held in StateFlows, and one-time navigation and toast events go
 * through a Channel. The dispatch place, selected driver and device location are shared by the row
 * flows, the camera logic and back handling. Camera fitting starts only after onMapLoaded is
 * called, and polling runs between startQueryingLocationUpdates and stopQueryingLocationUpdates.
 */
package midanix.ridemeter.fleet

import android.app.Application
import android.icu.util.LocaleData
import android.icu.util.ULocale
import android.location.Location
import android.os.Build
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
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import midanix.ridemeter.MeterApplication
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.DispatchLocation
import midanix.ridemeter.models.Profile
import midanix.ridemeter.models.toLatLng
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.utils.CostUtils
import midanix.ridemeter.utils.DateUtil
import midanix.ridemeter.common.util.Utils

class FleetMapViewModel(
    application: Application,
    private val fleetRepository: FleetRepository,
    private val dataStoreRepository: DataStoreRepository,
    profileRepository: ProfileRepository,
    private val supabaseRealtimeRepository: SupabaseRealtimeRepository
) :
    AndroidViewModel(application) {

    /**
     * Set by startQueryingLocationUpdates and cancelled by stopQueryingLocationUpdates; null until
     * polling first starts.
     */
    private var timer: Timer? = null
    private val fleet = fleetRepository.fleet
    /**
     * 60 dp converted to pixels with the display density, for example 180 px at density 3.0; used
     * as the padding when the camera is fitted to bounds.
     */
    private var cameraUpdatePadding =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            60F,
            getApplication<MeterApplication>().getResources().getDisplayMetrics()
        )

    val fleetUsers = fleetRepository.fleetUsers
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    /**
     * Created with no capacity argument, so it is a rendezvous channel: send suspends until the
     * screen collects the effect. receiveAsFlow hands each effect to one collector only once.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects = _viewEffects.receiveAsFlow()

    /**
     * Null until the first camera move; written by updateMapBounds and onUserSelected.
     */
    private val _cameraPosition = MutableStateFlow<CameraUpdate?>(null)
    val cameraPosition = _cameraPosition.asStateFlow()

    private val _lastLocation = MutableStateFlow<Location?>(null)
    internal val lastLocation = _lastLocation.asStateFlow()

    private val _mapLatLngBounds = MutableStateFlow<LatLngBounds?>(null)
    val mapLatLngBounds = _mapLatLngBounds.asStateFlow()

    private val _dispatchPlace = MutableStateFlow<DispatchLocation?>(null)
    val dispatchPlace = _dispatchPlace.asStateFlow()

    private val _showingConfirmDispatchDialogue = MutableStateFlow(false)
    val showingConfirmDispatchDialogue = _showingConfirmDispatchDialogue.asStateFlow()

    private val _dispatchUserSelected = MutableStateFlow<Profile?>(null)
    val dispatchUserSelected = _dispatchUserSelected.asStateFlow()

    private val _selectedDriver = MutableStateFlow<Profile?>(null)
    val selectedDriver = _selectedDriver.asStateFlow()

    val isSharingWithFleet: Flow<Boolean> = dataStoreRepository.userPreferencesFlow.map { it.isSharingWithFleet }

    internal val currentUserProfile = profileRepository.user

    /**
     * Read once when the view model is built, not observed.
     */
    val isPremiumFleet = InAppPurchaseUtil.getInstance().isPremiumFleetEnabled

    sealed class ViewEffects {
        object GoBack : ViewEffects()
        object NavigateToManageFleetScreen : ViewEffects()
        object NavigateToDispatchHistoryScreen : ViewEffects()
        object NavigateToFleetTab : ViewEffects()
        class ShowNetworkToast(val toastText: String) : ViewEffects()
        object LaunchSearchForDispatchLocation : ViewEffects()
        object StartFleetSharing : ViewEffects()
    }

    /**
     * On API 28 and above the ICU measurement system for the default locale decides: SI gives
     * metric, US and UK give imperial, and any other system gives metric. Below API 28 distances
     * are always imperial.
     */
    internal val isMetric = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        when (LocaleData.getMeasurementSystem(ULocale.getDefault())) {
            LocaleData.MeasurementSystem.SI -> true
            LocaleData.MeasurementSystem.US, LocaleData.MeasurementSystem.UK -> false
            else -> true
        }
    } else {
        false
    }

    /**
     * Drops null fleet lists. lastLocation.value is read only when fleetUsers emits, so a new
     * device fix changes the distances only on the next fleet emission.
     */
    val allUserRows: Flow<List<UserRow2>> = fleetUsers.mapNotNull { profiles ->
        profiles?.map {
            val lastLocation = lastLocation.value
            val status = it.driver_realtime_status

            val timestamp = status?.location_update_timestamp_ms

            // A row counts as recent only when the driver has a status; the millisecond timestamp
            // is cut to whole seconds before the 30-minute check.
            val lastUpdatedInPast30 = status != null && isWithin30Minutes(TimeUnit.MILLISECONDS.toSeconds(checkNotNull(timestamp)))

            val locationTimeStatus = DateUtil.getLocationTimeStatus(timestamp, lastUpdatedInPast30)

            // Straight-line metres from the device to the driver, converted by CostUtils and shown
            // with one decimal and the unit string for the chosen system.
            val distanceAway = if (lastLocation != null && status != null) {
                FloatArray(1).apply {
                    Location.distanceBetween(
                        lastLocation.latitude,
                        lastLocation.longitude,
                        status.latitude,
                        status.longitude,
                        this
                    )
                }[0].let { CostUtils.metersToMilesOrKiloMeters(it, isMetric) }.let {
                    "${Utils.format1Decimals(it)} ${if (isMetric) getApplication<Application>().getString(R.string.metric_unit) else getApplication<Application>().getString(R.string.emperial_unit)}"
                }
            } else {
                // No distance when there is no device fix yet or the driver has no realtime
                // status.
                null
            }

            UserRow2(
                user = it,
                subtitle = locationTimeStatus,
                distanceString = distanceAway
            )
        }
    }

    /**
     * Lists only drivers who have a realtime status and who are not the current user.
     * dispatchPlace.value is read at emission time, like lastLocation in allUserRows.
     */
    val dispatchLocationUserRows: Flow<List<UserRow2>> = fleetUsers.mapNotNull { profiles ->
        profiles?.filter {
            it.driver_realtime_status != null && it.id != currentUserProfile.value?.id
        }?.sortedWith { first, second ->
            // Closest drivers to the dispatch location come first
            val dispatchPlace = dispatchPlace.value
            // With no dispatch place every pair compares equal, and because sortedWith is a stable
            // sort the fleet order stays as it was.
            if (dispatchPlace != null) {
                val latLng = dispatchPlace.dispatch_location.toLatLng()
                val firstStatus = checkNotNull(first.driver_realtime_status)
                val firstDistance = FloatArray(1).apply {
                    Location.distanceBetween(
                        latLng.latitude,
                        latLng.longitude,
                        firstStatus.latitude,
                        firstStatus.longitude,
                        this
                    )
                }[0]
                val secondStatus = checkNotNull(second.driver_realtime_status)
                val secondDistance = FloatArray(1).apply {
                    Location.distanceBetween(
                        latLng.latitude,
                        latLng.longitude,
                        secondStatus.latitude,
                        secondStatus.longitude,
                        this
                    )
                }[0]
                firstDistance.compareTo(secondDistance)
            } else {
                0
            }
        }?.mapNotNull {
            // With no dispatch place every row is dropped, so the list is empty rather than
            // missing.
            val dispatchLocation = dispatchPlace.value?.dispatch_location?.toLatLng() ?: return@mapNotNull null
            val driverStatus = it.driver_realtime_status
            UserRow2(
                user = it,
                subtitle = if (driverStatus?.is_available == true) getApplication<Application>().getString(R.string.for_hire) else getApplication<Application>().getString(R.string.not_for_hire),
                distanceString = FloatArray(1).apply {
                    Location.distanceBetween(
                        dispatchLocation.latitude,
                        dispatchLocation.longitude,
                        checkNotNull(driverStatus).latitude,
                        driverStatus.longitude,
                        this
                    )
                }[0].let { CostUtils.metersToMilesOrKiloMeters(it, isMetric) }.let {
                    "${Utils.format1Decimals(it)} ${if (isMetric) getApplication<Application>().getString(R.string.metric_unit) else getApplication<Application>().getString(R.string.emperial_unit)}"
                }
            )
        }
    }

    init {
        // When the fleet becomes null, the screen is sent to the fleet tab.
        fleet.onEach {
            if (it == null) {
                _viewEffects.send(ViewEffects.NavigateToFleetTab)
            }
        }.launchIn(viewModelScope)
    }

    /**
     * Builds the set of points to show and moves the camera to them. If no point is found, both
     * the bounds and the camera stay as they were.
     */
    private fun updateMapBounds(
        dispatchPlace: DispatchLocation?,
        lastLocation: Location?,
        camUpdatePadding: Float
    ) {
        // Only drivers whose location is at most 30 minutes old are included, so stale markers do
        // not stretch the view.
        val list = fleetUsers.value.orEmpty().mapNotNull { profile ->
            val userDriverRealtimeStatus = profile.driver_realtime_status
            return@mapNotNull if (userDriverRealtimeStatus != null && isWithin30Minutes(TimeUnit.MILLISECONDS.toSeconds(userDriverRealtimeStatus.location_update_timestamp_ms))) {
                LatLng(userDriverRealtimeStatus.latitude, userDriverRealtimeStatus.longitude)
            } else {
                null
            }
        }.toMutableList()

        if (dispatchPlace != null) list.add(dispatchPlace.dispatch_location.toLatLng())
        if (lastLocation != null) list.add(LatLng(lastLocation.latitude, lastLocation.longitude))


        if (list.isNotEmpty()) {
            val bounds = LatLngBounds.builder().apply {
                list.forEach { include(it) }
            }.build()
            _mapLatLngBounds.value = bounds

            with(bounds) {
                // Points very close together are zoomed on the centre instead of fitted to bounds
                val sumOfSides = abs(
                    northeast.latitude
                            - southwest.latitude
                ) + abs(northeast.longitude - southwest.longitude)
                // The sum of the latitude and longitude spans is compared with 0.005 degrees. For
                // example, spans of 0.002 and 0.002 give 0.004, so the camera zooms to level 16 on
                // the centre; spans of 0.01 and 0.0 give 0.01, so the bounds are fitted with
                // padding. A single point has zero span and always zooms.
                val cameraUpdate = if (sumOfSides > .005) {
                    CameraUpdateFactory.newLatLngBounds(
                        bounds,
                        camUpdatePadding.toInt()
                    )
                } else {
                    CameraUpdateFactory.newLatLngZoom(bounds.center, 16F)
                }
                _cameraPosition.value = cameraUpdate
            }
        }
    }

    /**
     * Whole minutes are truncated, so a difference of 30 min 59 s gives 30 and counts as recent. A
     * timestamp in the future gives a negative difference, which also counts as recent.
     */
    internal fun isWithin30Minutes(timestampInSeconds: Long): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        val timestampMillis = TimeUnit.SECONDS.toMillis(timestampInSeconds)
        val timeDifferenceMillis = currentTimeMillis - timestampMillis
        val timeDifferenceMinutes = TimeUnit.MILLISECONDS.toMinutes(timeDifferenceMillis)
        return timeDifferenceMinutes <= 30
    }

    class Factory(
        private val application: Application,
        private val fleetRepository: FleetRepository,
        private val dataStoreRepository: DataStoreRepository,
        private val profileRepository: ProfileRepository,
        private val supabaseRealtimeRepository: SupabaseRealtimeRepository
    ) : ViewModelProvider.Factory {
        /**
         * Builds a FleetMapViewModel whatever modelClass is requested; the cast to T is unchecked.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FleetMapViewModel(
                application,
                fleetRepository,
                dataStoreRepository,
                profileRepository,
                supabaseRealtimeRepository
            ) as T
        }
    }

    fun manageFleet() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.NavigateToManageFleetScreen)
        }
    }

    fun navigateToDispatchHistory() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.NavigateToDispatchHistoryScreen)
        }
    }

    fun onLocationResult(lastLocation: Location?) {
        if (lastLocation != null) {
            _lastLocation.value = lastLocation
        }
    }

    fun startSharingWithFleet() {
        viewModelScope.launch {
            // The preference is saved first; the effect is then sent, and send suspends until the
            // screen collects it.
            dataStoreRepository.setIsSharingWithFleet(true)
            _viewEffects.send(ViewEffects.StartFleetSharing)
        }
    }

    fun stopSharingWithFleet() {
        viewModelScope.launch {
            dataStoreRepository.setIsSharingWithFleet(false)
        }
    }

    fun startQueryingLocationUpdates() {
        // TimerTask runs on the Timer's own thread. Each tick therefore starts a coroutine in
        // viewModelScope on the IO dispatcher instead of doing the fetch on that thread.
        val task = object : TimerTask() {
            override fun run() {
                viewModelScope.launch(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
                    val ret = fleetRepository.fetchFleet()
                    // A response that is not successful shows a network toast; a thrown exception
                    // goes to ApiService.coroutineExceptionHandler.
                    if (!ret.isSuccessful) {
                        sendNetworkErrorToast()
                    }
                }
            }
        }
        timer = Timer().apply {
            // First run with no delay, then every 10000 ms.
            schedule(task, 0, 10000)
        }
    }

    fun stopQueryingLocationUpdates() {
        // Cancelling stops future ticks; fetches that have already started are not affected.
        timer?.cancel()
    }

    fun onSearchClicked() {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.LaunchSearchForDispatchLocation)
        }
    }

    fun onDispatchLocationSelected(place: DispatchLocation) {
        _dispatchPlace.value = place
        // If a driver was already selected, picking a location opens the confirm dialog for that
        // driver right away.
        _selectedDriver.value?.let(::onDispatchUserSelected)
    }

    fun cancelDispatchLocation() {
        _dispatchPlace.value = null
    }

    fun onDispatchUserSelected(user: Profile) {
        _dispatchUserSelected.value = user
        _showingConfirmDispatchDialogue.value = true
    }

    fun closeConfirmDispatchDialog() {
        _dispatchUserSelected.value = null
        _showingConfirmDispatchDialogue.value = false
    }

    fun confirmDispatch() {
        // checkNotNull throws if the place or driver is missing; the catch below records that
        // exception like a network failure and shows a toast.
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            _isLoading.value = true
            try {
                val ret =
                    fleetRepository.dispatchUserToLocation(
                        checkNotNull(dispatchPlace.value),
                        checkNotNull(dispatchUserSelected.value)
                    )
                if (!ret.isSuccessful) {
                    sendNetworkErrorToast()
                } else {
                    // On success only the dialog state is cleared; the dispatch place stays set.
                    closeConfirmDispatchDialog()
                }
            } catch (exception: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(exception)
                sendNetworkErrorToast()
            }
            // Reached after both the success path and the failure path, so the loading flag is
            // always cleared unless the coroutine is cancelled.
            _isLoading.value = false
        }
    }

    private suspend fun sendNetworkErrorToast() {
        _viewEffects.send(
            ViewEffects.ShowNetworkToast(
                getApplication<MeterApplication>().getString(R.string.network_error)
            )
        )
    }

    /**
     * True while there is an open dialog, a chosen dispatch place or a selected driver;
     * onBackPressed then closes them in that order, one per press.
     */
    fun shouldHandleBackStack(): Boolean {
        return showingConfirmDispatchDialogue.value || dispatchPlace.value != null || selectedDriver.value != null
    }

    fun onBackPressed() {
        if (showingConfirmDispatchDialogue.value) {
            closeConfirmDispatchDialog()
        } else if (dispatchPlace.value != null) {
            cancelDispatchLocation()
        } else if (selectedDriver.value != null) {
            dismissSelectedDriver()
        } else {
            // Reached only when shouldHandleBackStack would be false; both calls only reset state
            // that is already clear.
            closeConfirmDispatchDialog()
            cancelDispatchLocation()
        }
    }

    /**
     * Selecting a driver zooms to level 16 on their last position; a driver without a status is
     * selected without moving the camera.
     */
    fun onUserSelected(user: Profile) {
        _selectedDriver.value = user

        val driverRealtimeStatus = user.driver_realtime_status
        if (driverRealtimeStatus != null) {
            _cameraPosition.value =
                CameraUpdateFactory.newLatLngZoom(LatLng(driverRealtimeStatus.latitude, driverRealtimeStatus.longitude), 16F)
        }
    }

    fun dismissSelectedDriver() {
        _selectedDriver.value = null
        // Clearing the selection fits the camera to the fleet again, because onMapLoaded skips
        // fitting while a driver is selected.
        updateMapBounds(dispatchPlace.value, lastLocation.value, cameraUpdatePadding)
    }

    fun onMapLoaded() {
        // Both sources are StateFlows, so combine runs at once and again on every device fix or
        // dispatch place change. Each call adds one more collector for the life of viewModelScope.
        lastLocation.combine(dispatchPlace) { lastLocation, dispatchLocation ->
            if (_selectedDriver.value == null) {
                updateMapBounds(dispatchLocation, lastLocation, cameraUpdatePadding)
            }
        }.launchIn(viewModelScope)
    }

    fun onSendTextToSpeechMessage(message: String) {
        viewModelScope.launch {
            // Uses the current fleet value; if the fleet or its id is null, no message is sent.
            fleet.first()?.fleet_id?.let { supabaseRealtimeRepository.sendMessage(it, message) }
        }
    }

}
