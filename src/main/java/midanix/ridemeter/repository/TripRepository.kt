/*
 * Keeps a local SQLite trip store in step with the trip server. Most calls go to the server first,
 * and only on a successful response write the returned trip into the store with insertTrip on
 * Dispatchers.IO. getTrips pages through trips using the cursor and hasMoreTrips fields, which
 * persist between calls until resetPaginationData clears them. syncTrips picks stored trips
 * without a server_id and passes them to uploadTrips, which sends them one at a time through
 * uploadTripSafely and decides from each failure whether to drop, skip or count the trip. One
 * shared instance is built lazily through the companion object.
 */
package midanix.ridemeter.repository

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Trip
import midanix.ridemeter.sql.SqliteUtils
import retrofit2.Response

/**
 * The constructor takes its dependencies directly, while getInstance wires in the ApiService and
 * SqliteUtils singletons.
 */
class TripRepository(
    private val apiService: ApiService,
    private val sqliteUtils: SqliteUtils,
) {
    companion object {
        @Volatile
        private var INSTANCE: TripRepository? = null
        /**
         * The JVM name of this getter would otherwise be getInstance(), clashing with the function
         * below, so it is renamed to instance().
         */
        val instance: TripRepository
            @JvmName("instance") get() = getInstance()

        fun getInstance(): TripRepository {
            // Double-checked locking: the first read skips the lock once an instance exists, and
            // the second read inside the lock stops two racing threads from each building one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: TripRepository(
                    ApiService.getInstance(),
                    SqliteUtils.getInstance()
                ).also { INSTANCE = it }
            }
        }
    }

    /**
     * Server cursor for the next page; while it is null, the next getTrips call takes the cursor
     * passed by its caller.
     */
    private var cursor: Long? = null
    /**
     * Set only from the server's hasMore flag in getTrips, or back to true by resetPaginationData.
     */
    var hasMoreTrips: Boolean = true
        private set

    // Reset pagination data (used when switching tabs or starting fresh)
    fun resetPaginationData() {
        cursor = null
        hasMoreTrips = true
    }

    /**
     * Get the next page of trips from the API
     */
    suspend fun getTrips(
        cursor: Long? = null,
        shouldClearTripsAfterLoad: Boolean = false,
    ): Response<ApiService.GetTripsResponse> {
        // A caller's cursor is used only while no stored cursor exists. For example, getTrips(500)
        // sends 500; if the server answers with cursor 490, a second getTrips(500) sends 490,
        // until a reset clears it.
        if (this.cursor == null) {
            this.cursor = cursor
        }
        // Page size is fixed at 10 trips per request.
        val request = ApiService.GetTripsRequest(
            cursor = this.cursor,
            limit = 10
        )
        val response = apiService.getTrips(request)
        // On an HTTP error, the cursor, hasMoreTrips and the local store stay unchanged, and the
        // raw response goes back to the caller.
        if (!response.isSuccessful) return response
        // A successful response without a body throws IllegalStateException here, and nothing in
        // this method catches it.
        val responseBody = checkNotNull(response.body())
        withContext(Dispatchers.IO) {
            // Clearing happens only after the new page has arrived, so a failed request never
            // empties the cached list; the old rows go before the new page is inserted.
            if (shouldClearTripsAfterLoad) {
                // Trips without a server id still have to be uploaded, so they are kept
                sqliteUtils.deleteSelectedTrips(sqliteUtils.allTrips.filter { it.server_id != null }.toSet())
            }
            responseBody.trips.forEach { sqliteUtils.insertTrip(it) }
        }
        // Pagination state moves forward only after the page has been written locally.
        this.cursor = responseBody.cursor
        hasMoreTrips = responseBody.hasMore
        return response
    }

    /**
     * Returns null on an HTTP error; network exceptions are not caught and reach the caller.
     */
    suspend fun getTrip(tripId: String): Trip? {
        val response = apiService.getTrip(tripId)
        if (!response.isSuccessful) return null
        // This response wraps the trip in a trip field, unlike the fee and discount calls, whose
        // body is the Trip itself.
        val trip = checkNotNull(response.body()).trip
        withContext(Dispatchers.IO) {
            sqliteUtils.insertTrip(trip)
        }
        return trip
    }

    /**
     * Create a trip request
     */
    suspend fun createTripRequest(
        createTripRequestRequest: ApiService.CreateTripRequestRequest,
    ): Response<ApiService.CreateTripRequestResponse> {
        // Passed straight to the API; nothing is stored locally.
        return apiService.createTripRequest(createTripRequestRequest)
    }

    /**
     * Upload trip safely with error handling and local storage management
     */
    suspend fun uploadTripSafely(trip: Trip): Result<Trip> {
        return try {
            // Trips that already have a server_id fail with IllegalStateException, and uploadTrips
            // relies on that exception type to skip them without counting a failure.
            if (trip.server_id != null) {
                SentryLogcatAdapter.w("TripRepository", "uploadTripSafely: Skipping trip ${trip.client_id} - already has server_id ${trip.server_id}")
                return Result.failure(IllegalStateException("Trip already uploaded (has server_id)"))
            }

            val response = apiService.uploadTrip(ApiService.UploadTripRequest(trip))
            if (response.isSuccessful) {
                val uploadedTrip = checkNotNull(response.body()).trip
                Log.d("TripRepository", "uploadTripSafely: Successfully uploaded trip ${trip.client_id}, got server_id ${uploadedTrip.server_id}")
                withContext(Dispatchers.IO) {
                    // The server's copy is written locally; syncTrips later selects only stored
                    // trips whose server_id is null.
                    sqliteUtils.insertTrip(uploadedTrip)
                }
                Result.success(uploadedTrip)
            } else {
                // The message prefers the server's error body and falls back to the HTTP status
                // message.
                val errorMsg = "Failed to upload trip: ${response.errorBody()?.string() ?: response.message()}"
                SentryLogcatAdapter.e("TripRepository", "uploadTripSafely: $errorMsg (code: ${response.code()})")
                // The "HTTP <code>:" prefix is what uploadTrips matches on; a 401 yields "HTTP
                // 401: Failed to upload trip: ...".
                Result.failure(Exception("HTTP ${response.code()}: $errorMsg"))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine stops instead of being turned
            // into a failed Result by the catch below.
            throw e
        } catch (e: Exception) {
            SentryLogcatAdapter.e("TripRepository", "uploadTripSafely: Exception uploading trip ${trip.client_id}", e)
            Result.failure(e)
        }
    }
    /**
     * Helper method to handle batch upload with proper error handling
     */
    suspend fun uploadTrips(trips: List<Trip>): Boolean {
        // Collected only to decide the return value; the failed trips themselves are not returned.
        val failedTrips = mutableListOf<Trip>()
        // Uploads run one after another, each awaited before the next starts.
        trips.forEach { trip ->
            val result = uploadTripSafely(trip)
            if (result.isFailure) {
                val exception = result.exceptionOrNull()
                // Matches the prefix built in uploadTripSafely, so only non-successful responses
                // with code 401 reach this branch.
                if (exception?.message?.startsWith("HTTP 401:") == true) {
                    // The trip can't be uploaded, so it is dropped from local storage
                    withContext(Dispatchers.IO) {
                        sqliteUtils.deleteSelectedTrips(setOf(trip))
                    }
                    // return@forEach moves on to the next trip; it does not leave uploadTrips.
                    return@forEach
                }
                if (exception is IllegalStateException) {
                    // Trip already uploaded, no need to add to failed list
                    return@forEach
                }
                failedTrips.add(trip)
            }
        }
        // True when every trip was uploaded, dropped after a 401 or skipped as already uploaded;
        // an empty list also gives true.
        return failedTrips.isEmpty()
    }

    /**
     * Delete a trip by ID
     */
    suspend fun deleteTrip(tripId: String): Boolean {
        try {
            Log.d("TripRepository", "deleteTrip: Deleting trip $tripId")
            // The single id is wrapped in a list for the batch delete endpoint.
            val response = apiService.deleteTrips(
                ApiService.DeleteTripsRequestBody(
                    trip_ids = listOf(tripId)
                )
            )
            if (response.isSuccessful) {
                Log.d("TripRepository", "deleteTrip success: Deleted trip $tripId")
                withContext(Dispatchers.IO) {
                    // The local row is looked up by the same id and deleted only after the server
                    // confirms the delete.
                    sqliteUtils.deleteSelectedTrips(setOf(sqliteUtils.getTrip(tripId)))
                }
                return true
            }
            SentryLogcatAdapter.e("TripRepository", "deleteTrip error: Failed to delete trip $tripId (code: ${response.code()})")
            return false
        } catch (e: Exception) {
            SentryLogcatAdapter.e("TripRepository", "deleteTrip exception: ${e.message}", e)
            // Any exception from the request or the local delete is logged and reported as false.
            return false
        }
    }
    /**
     * Add fee to trip
     */
    suspend fun addFeeToTrip(tripId: String, memo: String, price: Float, taxable: Boolean, isTip: Boolean): Result<Trip> {
        // The fee and discount methods share one pattern: call the server, store the returned trip
        // locally, and wrap the outcome or any exception in a Result.
        return try {
            val request = ApiService.AddFeeRequest(
                memo = memo,
                price = price,
                taxable = taxable,
                isTip = isTip
            )
            Log.d("TripRepository", "addFeeToTrip: Adding fee to trip $tripId - memo='$memo', price=$price, taxable=$taxable, isTip=$isTip")
            val response = apiService.addFeeToTrip(tripId, request)
            if (response.isSuccessful) {
                // Here the body is the updated Trip itself, not a wrapper with a trip field.
                val updatedTrip = checkNotNull(response.body())
                Log.d("TripRepository", "addFeeToTrip success: Added fee to trip $tripId")
                withContext(Dispatchers.IO) {
                    sqliteUtils.insertTrip(updatedTrip)
                }
                Result.success(updatedTrip)
            } else {
                val errorMsg = "Failed to add fee: ${response.errorBody()?.string() ?: response.message()}"
                SentryLogcatAdapter.e("TripRepository", "addFeeToTrip error: $errorMsg (code: ${response.code()})")
                // Unlike uploadTripSafely, the message has no HTTP code prefix, so callers cannot
                // tell the status code from it.
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("TripRepository", "addFeeToTrip exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Update fee on trip
     */
    suspend fun updateFeeOnTrip(
        tripId: String,
        feeId: String,
        memo: String? = null,
        price: Float? = null,
        taxable: Boolean? = null,
    ): Result<Trip> {
        return try {
            // Null fields are passed through as null; how the server reads a null field is up to
            // the API.
            val request = ApiService.UpdateFeeRequest(
                memo = memo,
                price = price,
                taxable = taxable
            )
            Log.d("TripRepository", "updateFeeOnTrip: Updating fee $feeId on trip $tripId - memo='$memo', price=$price, taxable=$taxable")
            val response = apiService.updateFeeOnTrip(tripId, feeId, request)
            if (response.isSuccessful) {
                val updatedTrip = checkNotNull(response.body())
                Log.d("TripRepository", "updateFeeOnTrip success: Updated fee $feeId on trip $tripId")
                withContext(Dispatchers.IO) {
                    sqliteUtils.insertTrip(updatedTrip)
                }
                Result.success(updatedTrip)
            } else {
                val errorMsg = "Failed to update fee: ${response.errorBody()?.string() ?: response.message()}"
                SentryLogcatAdapter.e("TripRepository", "updateFeeOnTrip error: $errorMsg (code: ${response.code()})")
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("TripRepository", "updateFeeOnTrip exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Remove fee from trip
     */
    suspend fun removeFeeFromTrip(tripId: String, feeId: String): Result<Trip> {
        return try {
            Log.d("TripRepository", "removeFeeFromTrip: Removing fee $feeId from trip $tripId")
            val response = apiService.removeFeeFromTrip(tripId, feeId)
            if (response.isSuccessful) {
                // The server returns the whole trip after the removal, and that trip replaces the
                // cached one.
                val updatedTrip = checkNotNull(response.body())
                Log.d("TripRepository", "removeFeeFromTrip success: Removed fee $feeId from trip $tripId")
                withContext(Dispatchers.IO) {
                    sqliteUtils.insertTrip(updatedTrip)
                }
                Result.success(updatedTrip)
            } else {
                val errorMsg = "Failed to remove fee: ${response.errorBody()?.string() ?: response.message()}"
                SentryLogcatAdapter.e("TripRepository", "removeFeeFromTrip error: $errorMsg (code: ${response.code()})")
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("TripRepository", "removeFeeFromTrip exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Apply discount to a trip
     */
    suspend fun applyDiscountToTrip(
        tripId: String,
        type: String,
        percentage: Float?,
        amount: Float?,
        reason: String?,
    ): Result<Trip> {
        return try {
            // Only the field that matches the type is sent. For type "fixed" with amount 5 and
            // percentage 10, the request carries amount 5 and percentage null. Any other type
            // string sends both as null.
            val request = ApiService.ApplyDiscountRequest(
                type = type,
                amount = if (type == "fixed") amount else null,
                percentage = if (type == "percentage") percentage else null,
                reason = reason
            )
            Log.d("TripRepository", "applyDiscountToTrip: Making API request with type=${request.type}, amount=${request.amount}, percentage=${request.percentage}")
            val response = apiService.applyDiscountToTrip(tripId, request)
            Log.d("TripRepository", "applyDiscountToTrip: API response code=${response.code()}, isSuccessful=${response.isSuccessful}")
            if (response.isSuccessful) {
                val updatedTrip = checkNotNull(response.body())
                Log.d("TripRepository", "applyDiscountToTrip success: Applied discount to trip $tripId, discounts count=${updatedTrip.discounts?.size ?: 0}")
                withContext(Dispatchers.IO) {
                    sqliteUtils.insertTrip(updatedTrip)
                }
                Result.success(updatedTrip)
            } else {
                // Only the error body is used here; if it is null, string interpolation puts the
                // text "null" into the message.
                val errorMsg = "Failed to apply discount: ${response.errorBody()?.string()}"
                SentryLogcatAdapter.e("TripRepository", "applyDiscountToTrip error: $errorMsg (code: ${response.code()})")
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("TripRepository", "applyDiscountToTrip exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Update discount on trip (remove existing and add new)
     */
    suspend fun updateDiscountOnTrip(
        tripId: String,
        existingDiscountId: String,
        type: String,
        percentage: Float?,
        amount: Float?,
        reason: String?,
    ): Result<Trip> {
        // The update is two separate server calls. If the apply step fails, the old discount is
        // already gone on the server and in the local copy stored by removeDiscountFromTrip.
        return try {
            // Step 1: Remove existing discount
            val removeResult = removeDiscountFromTrip(tripId, existingDiscountId)
            if (removeResult.isFailure) {
                SentryLogcatAdapter.e("TripRepository", "updateDiscountOnTrip: Failed to remove existing discount: ${removeResult.exceptionOrNull()?.message}")
                // The removal's failure is returned as it is, and the new discount is never
                // applied.
                return removeResult
            }

            Log.d("TripRepository", "updateDiscountOnTrip: Step 1 completed - Successfully removed existing discount")

            // Step 2: Apply new discount
            Log.d("TripRepository", "updateDiscountOnTrip: Step 2 - Applying new discount")
            val applyResult = applyDiscountToTrip(tripId, type, percentage, amount, reason)
            if (applyResult.isFailure) {
                SentryLogcatAdapter.e("TripRepository", "updateDiscountOnTrip: Failed to apply new discount: ${applyResult.exceptionOrNull()?.message}")
                return applyResult
            }

            Log.d("TripRepository", "updateDiscountOnTrip success: Successfully updated discount on trip $tripId")
            // The apply result carries the trip as it stands after both steps.
            applyResult
        } catch (e: Exception) {
            SentryLogcatAdapter.e("TripRepository", "updateDiscountOnTrip exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Remove discount from trip
     */
    suspend fun removeDiscountFromTrip(tripId: String, discountId: String): Result<Trip> {
        return try {
            Log.d("TripRepository", "removeDiscountFromTrip: Starting for trip $tripId, discountId=$discountId")
            val response = apiService.removeDiscountFromTrip(tripId, discountId)
            Log.d("TripRepository", "removeDiscountFromTrip: API response code=${response.code()}, isSuccessful=${response.isSuccessful}")
            
            if (response.isSuccessful) {
                val updatedTrip = checkNotNull(response.body())
                Log.d("TripRepository", "removeDiscountFromTrip success: Removed discount from trip $tripId, remaining discounts count=${updatedTrip.discounts?.size ?: 0}")
                withContext(Dispatchers.IO) {
                    sqliteUtils.insertTrip(updatedTrip)
                }
                Result.success(updatedTrip)
            } else {
                val errorMsg = "Failed to remove discount: ${response.errorBody()?.string()}"
                SentryLogcatAdapter.e("TripRepository", "removeDiscountFromTrip error: $errorMsg (code: ${response.code()})")
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("TripRepository", "removeDiscountFromTrip exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Mark trip as paid with cash
     */
    suspend fun markTripAsPaidWithCash(tripId: String): Result<ApiService.CashPaymentResponse> {
        return try {
            Log.d("TripRepository", "markTripAsPaidWithCash: Marking trip $tripId as paid with cash")
            val response = apiService.markTripAsPaidWithCash(tripId)
            if (response.isSuccessful) {
                // The full payment response goes back to the caller, but only its trip is written
                // to local storage.
                val cashPaymentResponse = checkNotNull(response.body())
                Log.d("TripRepository", "markTripAsPaidWithCash success: Marked trip $tripId as paid with cash")
                withContext(Dispatchers.IO) {
                    sqliteUtils.insertTrip(cashPaymentResponse.trip)
                }
                Result.success(cashPaymentResponse)
            } else {
                val errorMsg = "Failed to mark trip as paid with cash: ${response.errorBody()?.string() ?: response.message()}"
                SentryLogcatAdapter.e("TripRepository", "markTripAsPaidWithCash error: $errorMsg (code: ${response.code()})")
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("TripRepository", "markTripAsPaidWithCash exception: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Upload all unuploaded trips from local storage with proper error handling
     */
    suspend fun syncTrips(): Boolean {
        try {
            // allTrips is read on the caller's dispatcher, not inside a Dispatchers.IO block like
            // the other database calls.
            val trips = sqliteUtils.allTrips.filter { it.server_id == null }.toList()
            // With nothing left to upload, the sync counts as successful.
            if (trips.isEmpty()) return true
            return uploadTrips(trips)
        } catch (e: Exception) {
            // Exceptions from the local read or from uploadTrips are logged, and the sync reports
            // false.
            SentryLogcatAdapter.e("TripRepository","syncTrips failed: ${e.message}", e)
            return false
        }
    }
}
