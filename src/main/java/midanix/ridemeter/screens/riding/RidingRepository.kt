/*
 * Holds the state of one ride in a single shared instance and publishes it to screens as state
 * flows and Compose state. Callers set the ride service, locations, wait intervals and fees. Fee
 * edits build a new list each time, so collectors of midRideFees see every change. One-time
 * effects such as stopping the service go through a channel. Completing a trip stores its id, and
 * the matching Trip is loaded from SQLite on the IO dispatcher. resetRepository clears most of
 * this between rides.
 */
package midanix.ridemeter.screens.riding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.google.android.gms.maps.model.LatLng

import java.util.ArrayList
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.Trip
import midanix.ridemeter.models.WaitInterval
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.ridingv2.MidRideFeeRepository
import midanix.ridemeter.sql.SqliteUtils

class RidingRepository private constructor() : MidRideFeeRepository {
    private val _updateMeterViewEvent = MutableStateFlow<UpdateMeterFragmentViewEvent?>(null)
    val updateMeterViewEvent: StateFlow<UpdateMeterFragmentViewEvent?> = _updateMeterViewEvent.asStateFlow()
    private val _rideService = MutableStateFlow<RideService?>(null)
    val rideService: StateFlow<RideService?> = _rideService.asStateFlow()
    private val _midRideFees = MutableStateFlow<List<FeeLineItem>>(listOf())
    override val midRideFees: StateFlow<List<FeeLineItem>> = _midRideFees.asStateFlow()
    /**
     * Holds finished wait intervals. resumeTrip appends to it and resetRepository clears it. It is
     * a plain list, so changes to it do not notify observers.
     */
    val waitIntervals: MutableList<WaitInterval> = ArrayList()
    /**
     * Backed by Compose state, so composables that read it recompose when a pause starts or ends.
     */
    var currentWaitInterval: WaitInterval? by mutableStateOf<WaitInterval?>(null)
        private set
    var isPaused: Boolean by mutableStateOf(false)
        private set
    private val _locationList = MutableStateFlow<List<LatLng?>?>(listOf())
    val locationList: StateFlow<List<LatLng?>?> = _locationList.asStateFlow()
    private val _navigationStops = MutableStateFlow<List<PlaceHistoryItem?>?>(listOf())
    private val navigationStops: StateFlow<List<PlaceHistoryItem?>?> = _navigationStops.asStateFlow()
    var currentGPSAccuracy by mutableStateOf<Float?>(null)
    private val _showCompletedTrip = MutableStateFlow<String?>(null)
    /**
     * Maps each stored trip id to a Trip read from SqliteUtils. A null id gives null. Eager
     * sharing starts the lookup as soon as the repository exists, and the initial value is null.
     */
    val showCompletedTrip: StateFlow<Trip?> = _showCompletedTrip.map { if (it != null) SqliteUtils.getInstance().getTrip(it) else null }.stateIn(CoroutineScope(Dispatchers.IO), SharingStarted.Eagerly, null)
    sealed class ViewEffects {
        data object StopService : ViewEffects()
        data object GuidanceUsed : ViewEffects()
        class AddRouteTollsEvent protected constructor() : ViewEffects() {
            val routeResponse: ApiService.RouteData?
                get() {
                    throw NullPointerException()
                }
        }
    }

    /**
     * The channel uses its default capacity, so send suspends until a collector takes the effect.
     * Through receiveAsFlow, each effect goes to only one collector.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()

    fun onUpdateMeterViewEvent(updateEvent: UpdateMeterFragmentViewEvent) {
        _updateMeterViewEvent.value = updateEvent
    }

    fun setRideService(rideService: RideService) {
        _rideService.value = rideService
        // Only when isMeterProEnabled holds true does the fee list take the selected fare's fees,
        // or an empty list if there is no selected fare. Otherwise any fees already added stay as
        // they are.
        if (SubscriptionRepository.getInstance().isMeterProEnabled.value as Boolean) {
            val flow = _midRideFees
            val selectedFare = rideService.selectedFare
            flow.value = selectedFare?.fees ?: listOf()
        }
    }

    fun updateLocationList(locationList: List<LatLng?>) {
        _locationList.value = locationList
    }

    fun onTripCompleted(tripId: String) {
        _showCompletedTrip.value = tripId
    }

    /**
     * Clears the ride flows, wait intervals and GPS accuracy so the next ride starts empty.
     * isPaused and the navigation stops are not touched here.
     */
    fun resetRepository() {
        _updateMeterViewEvent.value = null
        _rideService.value = null
        _locationList.value = listOf()
        _showCompletedTrip.value = null
        _midRideFees.value = listOf()
        waitIntervals.clear()
        currentWaitInterval = null
        currentGPSAccuracy = null
    }

    fun stopService() {
        // Sending happens inside a launched coroutine, so the caller returns at once while the
        // send waits for a collector.
        CoroutineScope(Dispatchers.Main).launch {
            _viewEffects.send(ViewEffects.StopService)
        }
    }

    fun onGuidanceUsed() {
        CoroutineScope(Dispatchers.Main).launch {
            _viewEffects.send(ViewEffects.GuidanceUsed)
        }
    }

    /**
     * Each fee gets a fresh random UUID, so two fees with the same memo and price stay separate
     * and can be removed one at a time. The price is converted to an integer amount for the
     * current currency code.
     */
    override fun addMidRideFee(memo: String, price: Float) {
        val list = _midRideFees.value ?: listOf()
        val currency = CurrencyRepository.getInstance().currency.value
        _midRideFees.value = list + FeeLineItem(UUID.randomUUID().toString(), memo, currency.currencyCode, CurrencyUtil.convertToInteger(currency.currencyCode, price))
    }

    override fun removeMidRideFee(feeId: String) {
        _midRideFees.value = (_midRideFees.value ?: listOf()).filter { it.id != feeId }
    }

    fun addOrUpdateTollFee(tollAmount: Float) {
        val currency = CurrencyRepository.getInstance().currency.value
        // Filtering out the fixed id before appending keeps at most one toll entry. A repeat call
        // replaces the old amount and moves the toll to the end of the list.
        _midRideFees.value = (_midRideFees.value ?: listOf()).filter { it.id != "5c3a0dfa-2bb2-4424-a27e-9280da3d644c" }.plus(FeeLineItem("5c3a0dfa-2bb2-4424-a27e-9280da3d644c", "Tolls", currency.currencyCode, CurrencyUtil.convertToInteger(currency.currencyCode, tollAmount)))
    }

    fun removeTollFee() {
        _midRideFees.value = (_midRideFees.value ?: listOf()).filter { it.id != "5c3a0dfa-2bb2-4424-a27e-9280da3d644c" }
    }

    fun pauseTrip() {
        // isPaused becomes true at once, but the new interval is assigned later on the main
        // dispatcher. Its end is 0 and its last field is 0.0f.
        CoroutineScope(Dispatchers.Main).launch {
            currentWaitInterval = WaitInterval(UUID.randomUUID().toString(), (System.currentTimeMillis() / 1000).toInt(), 0, 0.0f)
        }
        isPaused = true
    }

    fun startWaitTime() {
        CoroutineScope(Dispatchers.Main).launch {
            // A missing rate counts as 0. The rate is read once from the first emitted preferences
            // and converted with the current currency code into the interval's last field.
            val waitTimeRate = DataStoreRepository.getInstance().userPreferencesFlow.first().waitTimeRateMinorUnits ?: 0L
            isPaused = true
            val currency = CurrencyRepository.getInstance().currency.value
            WaitInterval(
                UUID.randomUUID().toString(),
                (System.currentTimeMillis() / 1000).toInt(),
                0,
                CurrencyUtil.convertToDouble(currency.currencyCode, waitTimeRate).toFloat()
            ).also { currentWaitInterval = it }
        }
    }

    fun resumeTrip() {
        isPaused = false
        // Stamps the end in epoch seconds, the same unit as the start. If there is no open
        // interval, only the pause flag is cleared.
        currentWaitInterval?.end_time_seconds = (System.currentTimeMillis() / 1000).toInt()
        val interval = currentWaitInterval
        if (interval != null) {
            waitIntervals.add(interval)
            currentWaitInterval = null
        }
    }

    fun isTripPaused(): Boolean {
        return isPaused
    }

    companion object {
        /**
         * Created on the first read of instance and reused after that. The private constructor
         * leaves this as the only way to get one.
         */
        private var ridingRepository: RidingRepository? = null
        val instance: RidingRepository
            get() {
                if (ridingRepository == null) {
                    ridingRepository = RidingRepository()
                }
                return checkNotNull(ridingRepository)
            }
    }
}
