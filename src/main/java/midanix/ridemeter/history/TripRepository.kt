/*
 * Fetches trips from ApiService and mirrors them into the SqliteUtils store, shared through a
 * lazily created instance. getTrips keeps a cursor between calls, so resetPaginationData must run
 * before starting a listing over. uploadTrips replaces local history with the trips the server
 * returns.
 */
package midanix.ridemeter.history

import midanix.ridemeter.api.ApiService
import midanix.ridemeter.api.ApiService.CreateTripRequestRequest
import midanix.ridemeter.api.ApiService.CreateTripRequestResponse
import midanix.ridemeter.api.ApiService.GetTripsRequest
import midanix.ridemeter.api.ApiService.GetTripsResponse
import midanix.ridemeter.api.ApiService.UploadTripsRequest
import midanix.ridemeter.models.Trip
import midanix.ridemeter.sql.SqliteUtils

import retrofit2.Response

class TripRepository private constructor(private val apiService: ApiService) {
    private var cursor: Long? = null
    var hasMoreTrips = true
        private set
    suspend fun getTrips(
        cursor: Long? = null,
        shouldClearTripsAfterLoad: Boolean = false): Response<GetTripsResponse> {
        // The argument only seeds an empty cursor; after a page loads, the stored cursor wins and
        // the argument is ignored.
        if (this.cursor == null) {
            this.cursor = cursor
        }

        // Each request asks for 10 trips.
        val response = apiService.getTrips(GetTripsRequest(this.cursor, 10))
        if (response.isSuccessful) {
            val body = checkNotNull(response.body())
            // Clearing runs only after a successful response, so a failed refresh keeps the cached
            // trips.
            if (shouldClearTripsAfterLoad) {
                SqliteUtils.getInstance().deleteUploadedTrips()
            }
            SqliteUtils.getInstance().insertTrips(body.trips)
            // Store the server's cursor so the next call fetches the following page.
            this.cursor = body.cursor
            hasMoreTrips = body.hasMore
        }
        return response
    }

    suspend fun uploadTrips(trips: List<Trip>): Response<GetTripsResponse>{
        val body = apiService.uploadTrips(UploadTripsRequest(trips))
        if (body.isSuccessful) {
            val uploadedTrips = checkNotNull(body.body()).trips
            // The whole local history is wiped, then refilled from the server's response.
            SqliteUtils.getInstance().deleteHistory()
            SqliteUtils.getInstance().insertTrips(uploadedTrips)
        }
        return body
    }

    suspend fun createTripRequest(createTripRequestRequest: CreateTripRequestRequest): Response<CreateTripRequestResponse> {
        return apiService.createTripRequest(createTripRequestRequest)
    }

    fun resetPaginationData() {
        cursor = null
        hasMoreTrips = true
    }

    companion object {
        private var tripRepository: TripRepository? = null
        fun getInstance(): TripRepository {
            if (tripRepository == null) {
                tripRepository = TripRepository(ApiService.getInstance())
            }
            return checkNotNull(tripRepository)
        }
    }
}
