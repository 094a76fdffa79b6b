/*
 * Keeps a local store of scheduled rides in step with the server. Each method calls ApiService,
 * and any ride the server returns is written through ScheduledRidesDao on Dispatchers.IO before it
 * is handed back. The accept, start, complete, cancel, unassign and single-fetch calls share
 * updateLocalRideFromResponse for that write, and completion also stores the returned trip through
 * SqliteUtils. Paged fetches insert rides one by one and report a cursor, while the per-driver
 * fetch passes the whole list to replaceAllScheduledRides. Ride creation first resolves a rider id
 * by phone number, then posts the request with an estimate id.
 */
package midanix.ridemeter.repository

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.models.ScheduledRide
import midanix.ridemeter.sql.ScheduledRidesDao
import midanix.ridemeter.sql.SqliteUtils

class ScheduledRideRepository(
    private val apiService: ApiService,
    private val scheduledRidesDao: ScheduledRidesDao,
    private val sqliteUtils: SqliteUtils,
) {
    companion object {
        /**
         * Volatile, so a thread that reads instance outside the lock sees a fully built
         * repository.
         */
        @Volatile
        private var instance: ScheduledRideRepository? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two racing
         * threads from each building a repository.
         */
        fun getInstance(): ScheduledRideRepository =
            instance ?: synchronized(this) {
                instance ?: ScheduledRideRepository(
                    ApiService.getInstance(),
                    SqliteUtils.getInstance().database.scheduledRidesDao(),
                    SqliteUtils.getInstance(),
                ).also { instance = it }
            }
    }

    /**
     * Reads come only from the DAO. The network methods below never emit here directly; they
     * change what this returns by writing rows.
     */
    fun getScheduledRides(): Flow<List<ScheduledRide>> = scheduledRidesDao.getScheduledRidesFlow()

    /**
     * Both outcomes arrive as a Result. A non-2xx status and a thrown exception each become a
     * failure, but only the thrown exception is reported to Sentry.
     */
    suspend fun fetchScheduledRidesPage(fleetId: String?, paginationParams: PaginationParams): Result<PaginatedRidesResult> =
        try {
            val response = apiService.getScheduledRides(
                fleetId = fleetId,
                driverId = paginationParams.driverId,
                limit = paginationParams.limit,
                sort = paginationParams.sort,
                beforeDate = paginationParams.beforeDate,
                afterDate = paginationParams.afterDate,
                status = paginationParams.status,
            )

            if (response.isSuccessful) {
                // A missing body counts as an empty page, which gives hasMore false for any
                // positive limit.
                val rides = response.body()?.scheduledRides ?: emptyList()
                Log.d("ScheduledRideRepo", "Fetched ${rides.size} rides with pagination")

                withContext(Dispatchers.IO) {
                    // Rides are inserted one at a time rather than replacing the table, so rows
                    // from earlier pages stay in the local store.
                    rides.forEach { scheduledRidesDao.insertScheduledRide(it) }
                }

                // A full page is taken to mean more may follow. With limit 10, 10 rides gives true
                // and 7 gives false. A final page that is exactly full therefore leads to one more
                // request that returns nothing.
                val hasMore = rides.size >= paginationParams.limit
                // The cursor is the last ride's scheduled time. It is null when the page is empty
                // or that ride has no trip_preview. This method does not feed it into any request
                // itself.
                val nextCursor = rides.lastOrNull()?.trip_preview?.scheduled_time

                Result.success(
                    PaginatedRidesResult(
                        rides = rides,
                        hasMore = hasMore,
                        nextCursor = nextCursor,
                    ),
                )
            } else {
                SentryLogcatAdapter.e("ScheduledRideRepo", "Failed to fetch rides: ${response.code()} - ${response.message()}")
                // The failure's message carries only the status code; the server's message text
                // goes only to the log.
                Result.failure(Exception("API Error: ${response.code()}"))
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ScheduledRideRepo", "Error fetching paginated rides", e)
            SentryCrashReporter.report(e)
            Result.failure(e)
        }

    data class PaginatedRidesResult(
        val rides: List<ScheduledRide>,
        val hasMore: Boolean,
        val nextCursor: String?,
    )

    /**
     * The defaults ask for 10 rides in ascending order with no filters. The fleet id is passed
     * separately, not through these params.
     */
    data class PaginationParams(
        val limit: Int = 10,
        val sort: String = "asc",
        val beforeDate: String? = null,
        val afterDate: String? = null,
        val status: String? = null,
        val driverId: String? = null,
    )

    /**
     * Returns null for both a non-2xx response and an exception, so callers cannot tell them
     * apart. An empty list means success with no rides, and that empty list is still passed to
     * replaceAllScheduledRides.
     */
    suspend fun fetchScheduledRidesForDriver(driverId: String): List<ScheduledRide>? =
        try {
            val response = apiService.getScheduledRides(driverId = driverId)

            if (response.isSuccessful) {
                val rides = response.body()?.scheduledRides ?: emptyList()
                withContext(Dispatchers.IO) {
                    scheduledRidesDao.replaceAllScheduledRides(rides)
                }
                rides
            } else {
                null
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ScheduledRideRepo", "Error fetching rides", e)
            SentryCrashReporter.report(e)
            null
        }

    /**
     * There is no try/catch here, so network and parsing exceptions reach the caller. The accept,
     * start, cancel and unassign methods below work the same way. Null means a non-2xx status or a
     * body with no scheduled_ride.
     */
    suspend fun fetchScheduledRide(rideId: String): ScheduledRide? {
        val response = apiService.getScheduledRide(rideId)
        return if (response.isSuccessful) {
            updateLocalRideFromResponse(response.body())
        } else {
            null
        }
    }

    suspend fun acceptScheduledRide(rideId: String): ScheduledRide? {
        val response = apiService.acceptScheduledRide(rideId)
        return if (response.isSuccessful) {
            updateLocalRideFromResponse(response.body())
        } else {
            null
        }
    }

    suspend fun startScheduledRide(rideId: String): ScheduledRide? {
        val response = apiService.startScheduledRide(rideId)
        return if (response.isSuccessful) {
            updateLocalRideFromResponse(response.body())
        } else {
            null
        }
    }

    /**
     * Returns the whole response rather than just the ride, so the caller also gets the trip.
     */
    suspend fun completeScheduledRide(rideId: String): ApiService.ScheduledRideResponse? {
        val response = apiService.completeScheduledRide(rideId)
        return if (response.isSuccessful) {
            val body = response.body()
            // The returned ride is discarded here; this call only caches it locally.
            updateLocalRideFromResponse(body)
            // Save the completed trip to local database
            body?.trip?.let { trip ->
                withContext(Dispatchers.IO) {
                    sqliteUtils.insertTrip(trip)
                }
                Log.d("ScheduledRideRepo", "Saved completed trip to database: ${trip.server_id}")
            }
            body
        } else {
            null
        }
    }

    suspend fun cancelScheduledRide(rideId: String): ScheduledRide? {
        val response = apiService.cancelScheduledRide(rideId)
        return if (response.isSuccessful) {
            updateLocalRideFromResponse(response.body())
        } else {
            null
        }
    }

    suspend fun unassignScheduledRide(rideId: String): ScheduledRide? {
        val response = apiService.unassignScheduledRide(rideId)
        return if (response.isSuccessful) {
            updateLocalRideFromResponse(response.body())
        } else {
            null
        }
    }

    /**
     * Builds the request under the server's field names; for example startTimestamp becomes
     * pickup_time. Any failure, thrown or non-2xx, yields null.
     */
    suspend fun getFleetEstimate(
        fleetId: String,
        origin: ApiService.TripLocationInput,
        destination: ApiService.TripLocationInput,
        waypoints: List<ApiService.TripLocationInput>? = null,
        startTimestamp: String? = null,
        timezone: String? = null,
        passengerCount: Int = 1,
        rideOptionId: String? = null,
        includeDiagnostic: Boolean = false,
    ): ApiService.FleetEstimateResponse? =
        try {
            val request = ApiService.FleetEstimateRequest(
                fleet_id = fleetId,
                pickup_location = origin,
                destination_location = destination,
                waypoints = waypoints,
                pickup_time = startTimestamp,
                timezone = timezone,
                passenger_count = passengerCount,
                ride_option_id = rideOptionId,
                include_diagnostic = includeDiagnostic,
            )

            val response = apiService.getFleetEstimate(request)
            if (response.isSuccessful) {
                response.body()
            } else {
                SentryLogcatAdapter.e("ScheduledRideRepo", "Fleet estimate failed: ${response.code()}")
                null
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ScheduledRideRepo", "Error getting fleet estimate", e)
            SentryCrashReporter.report(e)
            null
        }

    /**
     * Without a phone number this returns null before any network call, because the phone number
     * is the lookup key.
     */
    private suspend fun getOrCreateRider(riderInfo: ApiService.CreateRiderInfo): String? =
        try {
            // First try to get or create rider by phone number
            val phoneNumber =
                riderInfo.phone_number
                    ?: return null

            val getOrCreateResponse =
                apiService.getOrCreateRiderByPhoneNumber(
                    ApiService.GetOrCreateRiderByPhoneRequest(phoneNumber),
                )

            if (getOrCreateResponse.isSuccessful) {
                val riderResponse =
                    getOrCreateResponse.body()?.data
                        ?: return null

                val riderId = riderResponse.rider_id

                // Update rider info if provided (first/last name, email)
                if (!riderInfo.first_name.isNullOrBlank() || !riderInfo.last_name.isNullOrBlank() || !riderInfo.email.isNullOrBlank()) {
                    val updateResponse = apiService.updateRider(
                        ApiService.UpdateRiderRequest(
                            rider_id = riderId,
                            first_name = riderInfo.first_name,
                            last_name = riderInfo.last_name,
                            email = riderInfo.email,
                        ),
                    )

                    // A failed update only logs a warning; the rider id is still returned, so
                    // creation goes ahead with the old details.
                    if (!updateResponse.isSuccessful) {
                        SentryLogcatAdapter.w("ScheduledRideRepo", "Failed to update rider info, but continuing with creation")
                    }
                }

                riderId
            } else {
                SentryLogcatAdapter.e("ScheduledRideRepo", "Failed to get/create rider: ${getOrCreateResponse.code()} - ${getOrCreateResponse.message()}")
                null
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ScheduledRideRepo", "Error getting/creating rider", e)
            SentryCrashReporter.report(e)
            null
        }

    /**
     * Returns the stored ride, or null on any failure. Failures in rider lookup are already logged
     * and reported inside getOrCreateRider, so they are not reported again here.
     */
    suspend fun createScheduledRideWithEstimate(
        fleetId: String,
        estimateId: String,
        riderInfo: ApiService.CreateRiderInfo,
        scheduledTime: String?,
        passengerCount: Int?,
        preferredDriverId: String?,
        notes: String?,
        skipPayment: Boolean,
    ): ScheduledRide? =
        try {
            // First get or create the rider
            val riderId =
                getOrCreateRider(riderInfo) ?: run {
                    SentryLogcatAdapter.e("ScheduledRideRepo", "Failed to get or create rider")
                    // This return exits createScheduledRideWithEstimate itself, because run is
                    // inline, so no ride request is sent.
                    return null
                }

            val request =
                ApiService.CreateScheduledRideRequest(
                    fleet_id = fleetId,
                    rider_id = riderId,
                    peca_estimate_id = estimateId,
                    requested_start = scheduledTime,
                    passenger_count = passengerCount,
                    preferred_driver_id = preferredDriverId,
                    special_instructions = notes,
                    skip_payment = skipPayment,
                    client_type = "meter_app",
                )

            val response = apiService.createScheduledRide(request)
            if (response.isSuccessful) {
                // A successful response without scheduled_ride returns null and writes nothing,
                // which looks the same as a failure.
                val scheduledRide = response.body()?.scheduled_ride
                scheduledRide?.let {
                    withContext(Dispatchers.IO) {
                        scheduledRidesDao.insertScheduledRide(it)
                    }
                }
                scheduledRide
            } else {
                SentryLogcatAdapter.e("ScheduledRideRepo", "Failed to create scheduled ride: ${response.code()}")
                null
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("ScheduledRideRepo", "Error creating scheduled ride with estimate", e)
            SentryCrashReporter.report(e)
            null
        }

    /**
     * This is the shared write-through step. A null response or a response with no ride returns
     * null without touching the DAO; otherwise the ride is inserted on Dispatchers.IO before it is
     * returned.
     */
    private suspend fun updateLocalRideFromResponse(response: ApiService.ScheduledRideResponse?): ScheduledRide? {
        val scheduledRide = response?.scheduled_ride ?: return null

        withContext(Dispatchers.IO) {
            scheduledRidesDao.insertScheduledRide(scheduledRide)
        }
        return scheduledRide
    }
}
