/*
 * Keeps the live state of a metered ride: driving time (a banked total plus an open session), wait
 * intervals, the pause flag, mid-ride fees, GPS accuracy and the derived ride data. Callers move
 * it through pauseTrip/resumeTrip and startWaitTime/maybeStopWaitTime, and call updateRideData to
 * recompute cost from the selected fare in preferences and these fields. completeTripAndSave
 * closes any open wait and session, builds and inserts a Trip, then publishes its id so
 * completedTrip loads the row. saveState and maybeRestoreSavedState persist and reload the core
 * fields through RideStateDataStore, and resetRepository clears everything for the next ride.
 */
package midanix.ridemeter.screens.ridingv2

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.google.android.gms.maps.model.LatLng

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.common.util.DateUtil
import midanix.ridemeter.common.util.isReal
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Fee
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.RideState
import midanix.ridemeter.models.Trip
import midanix.ridemeter.models.WaitInterval
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.RideStateDataStore
import midanix.ridemeter.sql.SqliteUtils

/**
 * Repository for meter-based riding, extending the base RidingRepositoryV2.
 * Manages app state during a meter ride, including temporary states
 * like pause status, mid-ride fees, and ride data.
 */
class MeterRidingRepository(
    private val currencyRepository: CurrencyRepository,
    private val dataStoreRepository: DataStoreRepository,
    private val rideStateDataStore: RideStateDataStore,
    private val sqliteUtils: SqliteUtils,
) : RidingRepositoryV2(), MidRideFeeRepository {

    companion object {
        private var instance: MeterRidingRepository? = null
        
        /**
         * Builds the singleton only on the first call; later calls keep the existing instance and
         * ignore their context.
         */
        fun initialize(context: Context) {
            if (instance == null) {
                instance = MeterRidingRepository(
                    CurrencyRepository.getInstance(),
                    DataStoreRepository.getInstance(),
                    RideStateDataStore.getInstance(context),
                    SqliteUtils.getInstance()
                )
            }
        }
        
        fun getInstance(): MeterRidingRepository {
            // initialize must run first; otherwise every access throws.
            return instance ?: throw IllegalStateException(
                "MeterRidingRepository must be initialized before use. Call initialize(context) first."
            )
        }
    }

    /**
     * The SupervisorJob keeps one failed save, restore or clear from cancelling the other launches
     * on this scope.
     */
    private val dataStoreScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _currentGPSAccuracy = MutableStateFlow<Float?>(null)
    val currentGPSAccuracy: StateFlow<Float?> = _currentGPSAccuracy.asStateFlow()


    /**
     * Driving time is split in two: time banked from closed sessions, and the start of the open
     * session. A null start means the clock is stopped.
     */
    private val _elapsedMsBeforeCurrentSession = MutableStateFlow(0L)
    private val _currentDurationSessionStartMs = MutableStateFlow<Long?>(null)

    /**
     * Example: with 60000 ms banked and a session started 5000 ms ago, this returns 65000. With no
     * open session it returns only the banked value.
     */
    fun getElapsedMs(): Long =
        _currentDurationSessionStartMs.value?.let { startMs ->
            _elapsedMsBeforeCurrentSession.value + (System.currentTimeMillis() - startMs)
        } ?: _elapsedMsBeforeCurrentSession.value


    /**
     * Copy-on-write, so updateRideData, saveState and completeTripAndSave can iterate while
     * coroutines add or clear intervals.
     */
    private val waitIntervals: MutableList<WaitInterval> = CopyOnWriteArrayList()
    private val _currentWaitInterval = MutableStateFlow<WaitInterval?>(null)
    /**
     * Lazily starts collecting only on first subscription, so it reads false until then even if a
     * wait is open.
     */
    val isWaiting: StateFlow<Boolean> = _currentWaitInterval.map { it != null }
        .stateIn(CoroutineScope(Dispatchers.Main + SupervisorJob()), SharingStarted.Lazily, false)

    /**
     * Compose state, so the UI recomposes when a pause or resume changes it.
     */
    var isPaused by mutableStateOf(false)
        private set

    // Mid Ride Fees functionality
    private val _midRideFees = MutableStateFlow<List<FeeLineItem>>(emptyList())
    override val midRideFees: StateFlow<List<FeeLineItem>> = _midRideFees.asStateFlow()

    private val _rideData = MutableStateFlow<RideData?>(null)
    val rideData: StateFlow<RideData?> = _rideData.asStateFlow()

    private val _completedTripId = MutableStateFlow<String?>(null)
    /**
     * Eagerly maps each published trip id to its database row. A null id yields a null trip.
     */
    val completedTrip: StateFlow<Trip?> = _completedTripId.map {
        it?.let { id ->
            sqliteUtils.getTrip(id)
        }
    }.stateIn(CoroutineScope(Dispatchers.IO), SharingStarted.Eagerly, null)


    // Basic state management for meter riding
    fun updateGPSAccuracy(gpsAccuracy: Float?) {
        _currentGPSAccuracy.value = gpsAccuracy
    }

    fun pauseDuration() {
        // Banks the open session. With no session open, the fallback makes the added delta zero,
        // so repeated pauses add nothing. Example: 10000 ms banked and a session started 4000 ms
        // ago leaves 14000 ms banked.
        _elapsedMsBeforeCurrentSession.value += System.currentTimeMillis() - (_currentDurationSessionStartMs.value ?: System.currentTimeMillis())
        _currentDurationSessionStartMs.value = null
    }

    fun resumeDuration() {
        // Overwrites any existing start, so pair each call with pauseDuration.
        _currentDurationSessionStartMs.value = System.currentTimeMillis()
    }

    fun startWaitTime() {
        // Runs asynchronously on Main because preferences are read with a suspend call, so the
        // wait interval and isWaiting change after this method returns.
        CoroutineScope(Dispatchers.Main).launch {
            // Waiting stops the driving clock, so wait time is not counted as driving time too.
            if (!isPaused) {
                pauseTrip()
            }
            val userPreferences = dataStoreRepository.userPreferencesFlow.first()
            // With no rate set in preferences, the wait interval is free.
            val defaultRate = userPreferences.waitTimeRateMinorUnits ?: 0L
            // Times are whole epoch seconds. The end stays 0 until maybeStopWaitTime sets it, and
            // the rate is converted from minor units to a per-minute amount for the current
            // currency.
            val newWaitInterval = WaitInterval(
                id = UUID.randomUUID().toString(),
                start_time_seconds = (System.currentTimeMillis() / 1000).toInt(),
                end_time_seconds = 0, // Will be set when stopped
                wait_cost_per_minute = CurrencyUtil.convertToDouble(
                    currencyRepository.currency.value.currencyCode,
                    defaultRate
                ).toFloat()
            )
            _currentWaitInterval.value = newWaitInterval
        }
    }


    fun maybeStopWaitTime() {
        // Stamps the end time on the open interval and archives it. When no wait is open, only the
        // null assignment below runs.
        _currentWaitInterval.value?.let { waitInterval ->
            waitInterval.end_time_seconds = (System.currentTimeMillis() / 1000).toInt()
            waitIntervals.add(waitInterval)
        }
        _currentWaitInterval.value = null
    }

    fun pauseTrip() {
        pauseDuration()
        isPaused = true
    }

    /**
     * Closes the wait before restarting the clock, so the archived interval ends at the moment of
     * resuming.
     */
    fun resumeTrip() {
        isPaused = false
        maybeStopWaitTime()
        resumeDuration()
    }

    /**
     * Add a mid-ride fee.
     */
    override fun addMidRideFee(memo: String, price: Float) {
        // The given price is converted to integer minor units of the current currency when the fee
        // is created.
        val newFee = FeeLineItem(
            id = UUID.randomUUID().toString(),
            name = memo,
            currency = currencyRepository.currency.value.currencyCode,
            unitAmount = CurrencyUtil.convertToInteger(currencyRepository.currency.value.currencyCode, price).toLong(), // Convert to minor units
        )
        // Assigns a new list, so the StateFlow emits the change.
        _midRideFees.value += newFee
    }

    /**
     * Remove a mid-ride fee.
     */
    override fun removeMidRideFee(feeId: String) {
        _midRideFees.value = _midRideFees.value.filter { it.id != feeId }
    }

    /**
     * Update ride data with current trip information.
     */
    suspend fun updateRideData(totalMeters: Float, locationsList: List<LatLng>) {
        // Without a selected fare, rideData is left unchanged.
        val fare = dataStoreRepository.userPreferencesFlow.first().selectedFare ?: return
        val currentWaitInterval = _currentWaitInterval.value
        val isMinimumFareAlwaysOn = dataStoreRepository.userPreferencesFlow.first().isMinimumFareAlwaysOn

        val costCurrencyAmount = TripCostCurrencyAmount.fromOngoingMeterRide(
            totalMeters,
            getElapsedMs(),
            fare,
            waitIntervals,
            currentWaitInterval,
            _midRideFees.value,
            isMinimumFareAlwaysOn,
            wasGuidanceUsed,
            locationsList
        )

        // Wait totals are computed separately from tripCost for display. Example: a 90 s interval
        // at 0.5 per minute with surge 2 gives 90000 ms and 1.5 min × 0.5 × 2 = 1.5.
        var totalElapsedWaitTimeMs = 0L
        var totalWaitCost = 0.0
        for (interval in waitIntervals) {
            val waitTimeMs = (interval.end_time_seconds - interval.start_time_seconds) * 1000L
            totalElapsedWaitTimeMs += waitTimeMs
            totalWaitCost += (waitTimeMs / 60_000f).toDouble() * interval.wait_cost_per_minute * fare.surge
        }

        if (currentWaitInterval != null) {
            // The open interval is measured up to now in whole seconds and priced at its own rate.
            val waitTimeMs = ((System.currentTimeMillis() / 1000) - currentWaitInterval.start_time_seconds) * 1000L
            totalElapsedWaitTimeMs += waitTimeMs
            totalWaitCost += (waitTimeMs / 60_000f).toDouble() * currentWaitInterval.wait_cost_per_minute * fare.surge
        }

        // The summed wait cost goes back to minor units of the current currency.
        val waitCostMinorUnits = CurrencyUtil.convertToInteger(currencyRepository.currency.value.currencyCode, totalWaitCost.toFloat())


        _rideData.value = RideData(
            tripCost = costCurrencyAmount,
            distanceMeters = totalMeters,
            timeMs = getElapsedMs(),
            locationsList = locationsList,
            totalWaitTimeMs = totalElapsedWaitTimeMs,
            totalWaitCostMinorUnits = waitCostMinorUnits
        )
    }

    suspend fun completeTripAndSave(
        totalMeters: Float,
        encodedPolyline: String,
        analyticsRepository: AnalyticsRepository,
    ) {
        // Stop wait time if currently waiting
        maybeStopWaitTime()
        // Banks the final session after closing the wait, so getElapsedMs below is fixed.
        pauseDuration()

        // Get current fare from preferences
        val fare = dataStoreRepository.userPreferencesFlow.first().selectedFare

        // The total duration includes the completed wait intervals
        val totalCompletedWaitTimeMs = waitIntervals.sumOf { interval ->
            (interval.end_time_seconds - interval.start_time_seconds) * 1000L
        }
        // Total time is driving time plus completed wait time. The start is derived backward from
        // now, so 600000 ms of driving and 120000 ms of waiting put the start 720 s before the
        // end.
        val totalElapsedTimeMs = getElapsedMs() + totalCompletedWaitTimeMs
        val startTimeSeconds = (System.currentTimeMillis() - totalElapsedTimeMs) / 1000
        val endTimeSeconds = System.currentTimeMillis() / 1000

        // Fare fees and mid-ride fees become non-taxable Fee entries with amounts converted to
        // doubles. When no fare is selected the result is null, so mid-ride fees are not stored
        // either.
        val fees = fare?.fees?.plus(_midRideFees.value)?.map {
            Fee(
                memo = it.name,
                price = CurrencyUtil.convertToDouble(it.currency, it.unitAmount).toFloat(),
                taxable = false,
                id = it.id
            )
        }

        // The random client id is what completedTrip later uses to look up this trip.
        val clientId = UUID.randomUUID().toString()

        val trip = Trip(
            meters = totalMeters,
            endDate = endTimeSeconds,
            startDate = startTimeSeconds,
            fareInfo = fare,
            fees = fees,
            trip_wait_intervals = waitIntervals,
            encoded_polyline_locations = encodedPolyline,
            is_from_trip_estimate = false,
            was_guidance_used = wasGuidanceUsed,
            client_id = clientId,
            start_timestamp_tz = DateUtil.formatTimestampWithTimezone(startTimeSeconds),
            end_timestamp_tz = DateUtil.formatTimestampWithTimezone(endTimeSeconds)
        )

        // Save trip to database
        withContext(Dispatchers.IO) {
            // The insert finishes before the id is published, so completedTrip's lookup can find
            // the row.
            sqliteUtils.insertTrip(trip)
        }
        
        // Set the completed trip ID
        _completedTripId.value = trip.client_id

        // Real trips get an extra event; every completed trip gets trip_completed.
        if (trip.isReal) {
            analyticsRepository.track("real_trip_completed")
        }
        analyticsRepository.track("trip_completed")
    }

    fun saveState() {
        // Nothing is saved until more than 500 ms of driving time has elapsed.
        if (getElapsedMs() > 500) {
            dataStoreScope.launch {
                // Values are read when the coroutine runs, not when saveState is called. The open
                // wait interval and the session start are not part of the saved state, and the
                // elapsed value includes the open session.
                val rideState = RideState(
                    elapsedTimeBeforeCurrent = getElapsedMs(),
                    waitIntervals = waitIntervals.toList(), // Pass a copy
                    wasGuidanceUsed = wasGuidanceUsed,
                    navigationStops = navigationStops.value,
                    midRideFees = _midRideFees.value // Also save mid-ride fees
                )
                rideStateDataStore.saveRideState(rideState)
            }
        }
    }

    fun maybeRestoreSavedState() {
        dataStoreScope.launch {
            // Any failure is swallowed and leaves the current in-memory state as it was.
            try {
                val rideState = rideStateDataStore.rideState.first()
                rideState?.let {
                    // Restored time goes into the banked total with no open session, so
                    // resumeDuration is needed to keep counting. Wait intervals are replaced, not
                    // appended.
                    _elapsedMsBeforeCurrentSession.value = it.elapsedTimeBeforeCurrent
                    waitIntervals.clear()
                    waitIntervals.addAll(it.waitIntervals)
                    setWasGuidanceUsed(it.wasGuidanceUsed)
                    setNavigationStops(it.navigationStops)
                    _midRideFees.value = it.midRideFees
                }
            } catch (e: Exception) {
                // If restoration fails, continue without it
            }
        }
    }


    fun clearSavedState() {
        dataStoreScope.launch {
            rideStateDataStore.clearRideAndLocationState()
        }
    }


    /**
     * Resets the base class first, then every field here. The persisted state stays until
     * clearSavedState runs.
     */
    override fun resetRepository() {
        super.resetRepository()
        _rideData.value = null
        _completedTripId.value = null
        _midRideFees.value = emptyList()
        _elapsedMsBeforeCurrentSession.value = 0L
        _currentDurationSessionStartMs.value = null
        waitIntervals.clear()
        _currentWaitInterval.value = null
        _currentGPSAccuracy.value = null
        isPaused = false
    }

}
