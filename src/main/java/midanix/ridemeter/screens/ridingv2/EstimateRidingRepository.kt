package midanix.ridemeter.screens.ridingv2

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.models.DistanceTier
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Fee
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.models.Trip
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.sql.SqliteUtils

/**
 * Repository for estimate-based trips. Extends RidingRepositoryV2 for shared
 * navigation logic and adds trip estimates and mid-ride fees.
 */
class EstimateRidingRepository(
    private val currencyRepository: CurrencyRepository
) : RidingRepositoryV2(), midanix.ridemeter.screens.ridingv2.MidRideFeeRepository {

    // Estimate-specific state
    private val _estimatedTrip = MutableStateFlow<ApiService.TripPreviewResponse?>(null)
    val estimatedTrip: StateFlow<ApiService.TripPreviewResponse?> = _estimatedTrip.asStateFlow()

    private val _estimateScheduledTime = MutableStateFlow<String?>(null)
    val estimateScheduledTime: StateFlow<String?> = _estimateScheduledTime.asStateFlow()

    private val _estimatedTripWaypoints = MutableStateFlow<List<PlaceHistoryItem>>(emptyList())
    val estimatedTripWaypoints: StateFlow<List<PlaceHistoryItem>> = _estimatedTripWaypoints.asStateFlow()

    private val _midRideFees = MutableStateFlow<List<FeeLineItem>>(emptyList())
    override val midRideFees: StateFlow<List<FeeLineItem>> = _midRideFees.asStateFlow()

    override fun resetRepository() {
        super.resetRepository()
        _estimatedTrip.value = null
        _estimateScheduledTime.value = null
        _estimatedTripWaypoints.value = emptyList()
        _midRideFees.value = emptyList()
    }

    fun setEstimateScheduledTime(scheduledTime: String?) {
        _estimateScheduledTime.value = scheduledTime
    }

    /**
     * Get the estimated trip by converting waypoints to the appropriate API format
     * and calling the estimateV2 endpoint. Stores the result for later saving.
     *
     * @return true if estimate was successful, false otherwise
     */
    suspend fun getEstimatedTrip(fare: Fare): Boolean = try {
        // Collect current waypoints
        val waypoints = buildList {
            // The current location is put first only when starting from it is enabled and a
            // location is known. Otherwise the first stop is the start.
            if (_startFromCurrentLocation.value && _navigationCurrentLocation.value != null) {
                add(_navigationCurrentLocation.value!!)
            }
            addAll(_navigationStops.value)
        }

        // Fewer than two points gives no start and end pair. In that case no request is sent, and
        // any earlier estimate stays stored.
        if (waypoints.size < 2) {
            Log.w("EstimateRidingRepository", "Cannot estimate trip: need at least 2 stops")
            return false
        }

        // Convert first waypoint to start
        val startWaypoint = createWaypoint(waypoints.first())

        // Convert last waypoint to end
        val endWaypoint = createWaypoint(waypoints.last())

        // Convert middle waypoints (if any) to intermediate_stops
        val intermediateStops = if (waypoints.size > 2) {
            // Only the stops strictly between start and end are kept. For example, four waypoints
            // give two intermediate stops.
            waypoints.drop(1).dropLast(1).map { place ->
                createWaypoint(place)
            }
        } else {
            null
        }

        // Create estimate request
        val request = ApiService.EstimateV2Request(
            start_location = startWaypoint,
            end_location = endWaypoint,
            waypoints = if (intermediateStops.isNullOrEmpty()) null else intermediateStops,
            fare = fare
        )

        // Call the estimateV2 endpoint
        val response = ApiService.getInstance().estimateV2(request)

        // The estimate and the waypoints it was built from are stored together only on success. A
        // failed call leaves both as they were.
        if (response.isSuccessful) {
            val estimateResponse = response.body()
            _estimatedTrip.value = estimateResponse
            _estimatedTripWaypoints.value = waypoints
            Log.d("EstimateRidingRepository", "Trip estimate successful")
            true
        } else {
            Log.e("EstimateRidingRepository", "Trip estimate failed: ${response.code()}")
            false
        }
    } catch (e: Exception) {
        // Any thrown error, including a network failure, is reported to callers as false.
        Log.e("EstimateRidingRepository", "Trip estimate error", e)
        false
    }

    /**
     * Convert PlaceHistoryItem to API Waypoint format for the estimate endpoint.
     * Supports both place-based waypoints (with placeID) and address-based waypoints
     */
    private fun createWaypoint(place: PlaceHistoryItem): ApiService.Waypoint {
        // A blank placeID becomes null, so the waypoint is sent as address-based.
        val placeId = if (place.placeID.isNullOrBlank()) null else place.placeID
        return ApiService.Waypoint(
            location = place.coordinate,
            place_id = placeId,
            name = place.name,
            formatted_address = place.formattedAddress
        )
    }

    /**
     * Convert TripPreview to Trip model for saving to database
     */
    private fun convertTripPreviewToTrip(tripPreview: ApiService.TripPreview): Trip {
        // A fresh id is made on every conversion, so saving the same estimate twice stores two
        // separate trips.
        val tripId = UUID.randomUUID().toString()
        // This is epoch seconds, the same unit as the estimated duration. For example, a start of
        // 1000 with a 600-second estimate gives an end_time of 1600.
        val currentTime = System.currentTimeMillis() / 1000L
        // A missing distance or duration becomes 0, which gives a zero-length trip that starts and
        // ends now.
        val estimatedDistance = tripPreview.estimated_distance?.toFloat() ?: 0f
        val estimatedDurationSeconds = (tripPreview.estimated_duration?.toLong()) ?: 0L

        // Save fare and fees directly from the endpoint response
        val fare = tripPreview.fare_info?.let { createFareFromApiData(it) }
        // The API amounts are in cents and are stored as flat amounts. For example, a unitAmount
        // of 250 becomes 2.5.
        val miscFees = tripPreview.fare_info?.fees?.map { fee ->
            midanix.ridemeter.models.Fee(
                memo = fee.name,
                price = (fee.unitAmount.toFloat() / 100f), // Convert cents to dollars
                taxable = false,
                id = fee.id,
                isTip = false
            )
        } ?: emptyList()

        // The estimate is saved as an already ended trip.
        return Trip(
            meters = estimatedDistance,
            endDate = currentTime + estimatedDurationSeconds,
            startDate = currentTime,
            fareInfo = fare,
            fees = miscFees,
            encoded_polyline_locations = tripPreview.encoded_polyline_locations,
            is_from_trip_estimate = true,
            receipt_info = tripPreview.receipt_info,  // Store receipt_info from API response
            client_id = tripId,
        )
    }

    /**
     * Create a Fare object from API fare info
     */
    private fun createFareFromApiData(apiFareInfo: midanix.ridemeter.api.ApiService.FareInfo): Fare {
        // This stays null when the API sends no tiers. Fees, in contrast, fall back to an empty
        // list.
        val distanceTiers = apiFareInfo.distanceTiers?.map { tier ->
            DistanceTier(
                threshold = tier.threshold.toFloat(),
                rate = tier.rate.toFloat()
            )
        }

        val fees = apiFareInfo.fees?.map { fee ->
            FeeLineItem(
                id = fee.id,
                name = fee.name,
                currency = fee.currency,
                unitAmount = fee.unitAmount
            )
        } ?: emptyList()

        // Each saved estimate gets its own fare id.
        val uniqueFareId = UUID.randomUUID().toString()

        // These arguments are positional and must follow Fare's constructor order. Missing numbers
        // become 0, missing flags become false, and a missing currency becomes USD.
        return Fare(
            apiFareInfo.base?.toFloat() ?: 0f,
            apiFareInfo.minuteRate?.toFloat() ?: 0f,
            apiFareInfo.safeRideFee?.toFloat() ?: 0f,
            apiFareInfo.minimumFare?.toFloat() ?: 0f,
            0f,
            apiFareInfo.metric ?: false,
            apiFareInfo.displayName ?: "Estimated Fare",
            apiFareInfo.distanceRate?.toFloat() ?: 0f,
            null,
            apiFareInfo.taxRate?.toFloat() ?: 0f,
            apiFareInfo.minimumFareEnabled ?: false,
            false,
            null,
            null,
            apiFareInfo.currencyCode ?: "USD",
            fees,
            distanceTiers,
            uniqueFareId
        )
    }

    /**
     * Save the estimated trip to the local database.
     * Converts the TripPreviewResponse to a local Trip model and saves it.
     *
     * @return The client id of the saved trip, or null if there is no estimate or saving failed
     */
    suspend fun saveEstimatedTrip(): String? {
        // Without a stored estimate this returns null before touching the database.
        val tripPreviewResponse = _estimatedTrip.value ?: return null

        return try {
            // Convert TripPreview to Trip
            val trip = convertTripPreviewToTrip(tripPreviewResponse.trip_preview)
            // The insert runs on the IO dispatcher so database work stays off the caller's thread.
            withContext(Dispatchers.IO) {
                SqliteUtils.getInstance().insertTrip(trip)
            }
            Log.d("EstimateRidingRepository", "Trip estimate saved successfully")
            trip.client_id
        } catch (e: Exception) {
            Log.e("EstimateRidingRepository", "Failed to save estimated trip", e)
            null
        }
    }

    // Mid-ride fees support
    override fun addMidRideFee(memo: String, price: Float) {
        // The currency is read when the fee is added, so changing it later does not alter fees
        // already in the list.
        val currency = currencyRepository.currency.value
        val feeLineItem = FeeLineItem(
            id = UUID.randomUUID().toString(),
            name = memo,
            currency = currency.currencyCode,
            unitAmount = CurrencyUtil.convertToInteger(currency.currencyCode, price) // Convert to minor units
        )
        // A new list is assigned instead of changing the old one, so collectors of the StateFlow
        // see the change.
        _midRideFees.value = _midRideFees.value + feeLineItem
    }

    override fun removeMidRideFee(feeId: String) {
        // An id that is not in the list leaves the fees unchanged.
        _midRideFees.value = _midRideFees.value.filter { it.id != feeId }
    }

    companion object {
        @Volatile
        private var instance: EstimateRidingRepository? = null

        /**
         * The unlocked read of the volatile field skips locking once the instance exists. The
         * second check inside the lock keeps two threads from each creating one.
         */
        fun getInstance(): EstimateRidingRepository {
            return instance ?: synchronized(this) {
                instance ?: EstimateRidingRepository(
                    currencyRepository = CurrencyRepository.getInstance()
                ).also { instance = it }
            }
        }
    }
}
