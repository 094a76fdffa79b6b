package midanix.ridemeter.repository

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.api.ApiService.DeleteFaresRequestBody
import midanix.ridemeter.api.ApiService.GetFaresResponse
import midanix.ridemeter.api.ApiService.InsertDriverFareResponse
import midanix.ridemeter.api.ApiService.InsertFleetFareResponse
import midanix.ridemeter.api.ApiService.UpsertFareRequestBody
import midanix.ridemeter.models.Fare
import midanix.ridemeter.sql.FaresDao
import midanix.ridemeter.sql.SqliteUtils
import retrofit2.Response

/**
 * Repository for managing fare data.
 *
 * Handles fare CRUD operations, synchronization with API, and local database caching.
 * Accessed as a singleton through [getInstance].
 */
class FareRepository(
    private val apiService: ApiService,
    private val faresDao: FaresDao,
    private val dataStoreRepository: DataStoreRepository,
) {

    companion object {
        /**
         * Volatile makes a published instance visible to other threads before they reach the lock.
         */
        @Volatile
        private var instance: FareRepository? = null

        /**
         * Returns the singleton instance of FareRepository.
         */
        fun getInstance(): FareRepository = instance ?: synchronized(this) {
            // The second check inside the lock stops two threads that both saw null from each
            // building an instance.
            instance ?: FareRepository(
                ApiService.getInstance(),
                SqliteUtils.getInstance().database.faresDao(),
                DataStoreRepository.getInstance(),
            ).also { instance = it }
        }
    }

    // Fare editing state
    var currentFareEdit: Fare? = null
        /**
         * Writes go only through the methods below, which keep currentFareEditFlow in step with
         * this value.
         */
        private set
    private var initialFareEdit: Fare? = null

    // Flow for observing current fare edit changes
    private val _currentFareEditFlow = MutableStateFlow<Fare?>(null)
    val currentFareEditFlow: StateFlow<Fare?> = _currentFareEditFlow.asStateFlow()

    /**
     * Fetches all fares from the API and caches them locally.
     *
     * @return The HTTP response containing user and fleet fares
     * @throws Exception if the API call fails
     */
    suspend fun getFares(): Response<GetFaresResponse> {
        // Non-2xx responses are returned, not thrown; only exceptions from the call or local
        // writes reach the catch, which logs and rethrows them.
        return try {
            val response = apiService.getFares()
            if (response.isSuccessful) {
                // A successful response with no body leaves the cache untouched but is still
                // returned to the caller.
                response.body()?.let { body ->
                    insertFares(body.user_fares, body.fleet_owner_fares)
                } ?: Log.w("FareRepository", "Successful response but null body")
            } else {
                Log.w("FareRepository", "Failed to get fares: ${response.code()} ${response.message()}")
            }
            response
        } catch (e: Exception) {
            Log.e("FareRepository", "Error fetching fares", e)
            throw e
        }
    }

    /**
     * Upserts a fare to the API and updates local cache.
     *
     * Routes to the correct endpoint based on fare type:
     * - Fleet fares with fleet_id: fleet fare endpoint
     * - Driver fares: driver fare endpoint
     *
     * If the upserted fare is currently selected, also updates DataStore.
     *
     * @param fare The fare to upsert
     * @return The HTTP response from the API
     * @throws Exception if the API call fails
     */
    suspend fun upsertFare(fare: Fare): Response<*> {
        return try {
            // Fleet fares with no fleet_id fall through to the driver endpoint, so isFromFleet
            // alone does not pick the fleet route.
            val response = if (fare.isFromFleet && fare.fleet_id != null) {
                apiService.insertFleetFare(UpsertFareRequestBody(fare))
            } else {
                apiService.insertDriverFare(UpsertFareRequestBody(fare))
            }

            if (response.isSuccessful) {
                // The response is Response<*>, so the body type decides which table row is cached;
                // an unknown or missing body caches nothing.
                val upsertedFare: Fare? = when (val body = response.body()) {
                    is InsertFleetFareResponse -> {
                        // The cached row is marked isFromFleet = true, as insertFares does for
                        // fleet fares, so it is stored as a fleet fare and not as a driver fare.
                        val fleetFare = body.fleet_fare_table_row.copy(isFromFleet = true)
                        faresDao.insertFare(fleetFare)
                        fleetFare
                    }
                    is InsertDriverFareResponse -> {
                        val driverFare = body.user_fare_table_row
                        faresDao.insertFare(driverFare)
                        driverFare
                    }
                    null -> {
                        Log.w("FareRepository", "Successful upsert response but null body for fare ${fare.id}")
                        null
                    }
                    else -> {
                        Log.w("FareRepository", "Unexpected response type for fare ${fare.id}: ${body.javaClass.simpleName}")
                        null
                    }
                }

                // If this fare is currently selected, update the DataStore
                upsertedFare?.let { updateSelectedFareIfCurrent(it) }
            } else {
                Log.w("FareRepository", "Failed to upsert fare ${fare.id}: ${response.code()} ${response.body()}")
            }

            response
        } catch (e: Exception) {
            Log.e("FareRepository", "Error upserting fare ${fare.id}", e)
            throw e
        }
    }

    /**
     * Deletes a set of fares from the API and updates local cache.
     *
     * The server responds with the updated fare list, which replaces the local cache.
     *
     * @param toSet The set of fares to delete
     * @param areFleetFares True for fleet fares, false for driver fares
     * @return The HTTP response with updated fare list
     * @throws Exception if the API call fails
     */
    suspend fun deleteFares(toSet: Set<Fare>, areFleetFares: Boolean): Response<GetFaresResponse> {
        return try {
            val ids = toSet.map { it.id }
            // Exactly one id list is sent and the other is null, so one call deletes only fleet or
            // only driver fares.
            val deleteFares = if (areFleetFares) {
                DeleteFaresRequestBody(
                    user_fare_ids = null,
                    fleet_owner_fare_ids = ids,
                )
            } else {
                DeleteFaresRequestBody(
                    user_fare_ids = ids,
                    fleet_owner_fare_ids = null,
                )
            }
            val response = apiService.deleteFares(deleteFares)

            if (response.isSuccessful) {
                response.body()?.let { body ->
                    // Replace cached data with the server's fare list.
                    faresDao.deleteAllFares()
                    insertFares(body.user_fares, body.fleet_owner_fares)
                } ?: Log.w("FareRepository", "Successful delete response but null body")
            } else {
                Log.w("FareRepository", "Failed to delete fares: ${response.code()} ${response.message()}")
            }

            response
        } catch (e: Exception) {
            Log.e("FareRepository", "Error deleting fares", e)
            throw e
        }
    }

    /**
     * Clears all cached fare data from the local database.
     */
    fun clearAllData() {
        faresDao.deleteAllFares()
    }

    /**
     * Removes only fleet-derived fares from the local cache while keeping driver fares.
     */
    fun deleteFleetFares() {
        faresDao.deleteFleetFares()
    }

    /**
     * Inserts fares into the local database, marking fleet fares appropriately.
     *
     * @param userFares Fares owned by the user/driver
     * @param fleetFares Fares from fleet owners (marked with isFromFleet=true)
     */
    private fun insertFares(
        userFares: List<Fare>,
        fleetFares: List<Fare>,
    ) {
        // User fares are stored as received, and only the fleet list is marked isFromFleet = true.
        faresDao.insertFares(userFares)
        faresDao.insertFares(fleetFares.map { it.copy(isFromFleet = true) })
    }

    /**
     * Sets the current fare being edited.
     *
     * Stores both the current state and the initial state for comparison.
     *
     * @param fare The fare to edit, or null to clear
     */
    fun setCurrentFareEdit(fare: Fare?) {
        // Separate copies keep initialFareEdit as the baseline: updates replace currentFareEdit
        // only, so isEditedFareDirty compares against the untouched start state.
        currentFareEdit = fare?.copy()
        initialFareEdit = fare?.copy()
        _currentFareEditFlow.value = currentFareEdit
    }

    /**
     * Updates the current fare edit using the provided transform function.
     *
     * @param updater Function to transform the current fare
     */
    fun updateCurrentFareEdit(updater: (Fare) -> Fare) {
        // When no fare is being edited the updater is never called and the flow is not emitted.
        currentFareEdit?.let {
            val updatedFare = updater(it)
            currentFareEdit = updatedFare
            _currentFareEditFlow.value = updatedFare
        }
    }

    /**
     * Clears the current fare edit state.
     */
    fun clearCurrentFareEdit() {
        currentFareEdit = null
        initialFareEdit = null
        _currentFareEditFlow.value = null
    }

    /**
     * Checks if the current fare edit has unsaved changes.
     *
     * Compares the editable fare properties between current and initial state.
     *
     * @return true if there are unsaved changes, false otherwise
     */
    fun isEditedFareDirty(): Boolean {
        // With no edit in progress, or one cleared, nothing is dirty.
        val current = currentFareEdit ?: return false
        val initial = initialFareEdit ?: return false
        Log.d("FareRepository", "isEditedFareDirty - Current fare: $current")
        Log.d("FareRepository", "isEditedFareDirty - Initial fare: $initial")

        // Null and empty lists count as equal, so a null list becoming empty is not an unsaved
        // change.
        fun <T> normalizeList(list: List<T>?): List<T> = list ?: emptyList()

        // Only these fields count as edits; differences in id or isFromFleet never make the fare
        // dirty.
        val changed = current.displayName != initial.displayName ||
            current.minuteRate != initial.minuteRate ||
            current.base != initial.base ||
            current.safeRideFee != initial.safeRideFee ||
            current.minimumFare != initial.minimumFare ||
            current.distanceRate != initial.distanceRate ||
            current.taxRate != initial.taxRate ||
            current.minimumFareEnabled != initial.minimumFareEnabled ||
            normalizeList(current.distanceTiers) != normalizeList(initial.distanceTiers) ||
            normalizeList(current.fees) != normalizeList(initial.fees)

        Log.d("FareRepository", "isEditedFareDirty - isDirty: $changed")
        return changed
    }

    /**
     * Checks if the updated fare is currently selected and updates DataStore if so.
     *
     * @param updatedFare The fare that was just upserted
     */
    private suspend fun updateSelectedFareIfCurrent(updatedFare: Fare) {
        // Failures reading or writing the selection are logged and swallowed, so a successful
        // upsert still returns its response.
        try {
            val currentSelectedFare = dataStoreRepository.getSelectedFare()
            if (currentSelectedFare?.id == updatedFare.id) {
                Log.d("FareRepository", "Updated fare ${updatedFare.id} is currently selected, updating DataStore")
                dataStoreRepository.setSelectedFare(updatedFare)
            }
        } catch (e: Exception) {
            Log.w("FareRepository", "Error checking/updating selected fare", e)
        }
    }
}
