/*
 * Wraps the fleet endpoints of the API and mirrors each successful result locally. Every
 * successful call that returns or removes a fleet goes through setFleet, which stores the fleet as
 * a JSON string in DataStore and sends its fleet_id to Intercom as a user attribute. The fleet
 * Flow decodes that stored string back into a Fleet. Fleet users and the payments flag are held
 * only in memory, filled by fetchFleet and reset by clearAllData. Leaving or joining a fleet also
 * updates the profile, fare and subscription repositories, and generateNewJoinCode and deleteFleet
 * need a stored fleet first.
 */
package midanix.ridemeter.repository

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.models.Profile
import midanix.ridemeter.sql.JsonTypeConverters
import retrofit2.Response

class FleetRepository(
    private val apiService: ApiService,
    private val dataStoreRepository: DataStoreRepository,
    private val profileRepository: ProfileRepository,
    private val fareRepository: FareRepository,
    private val subscriptionRepository: SubscriptionRepository
) {
    // Fleet data - stored as JSON string, deserialized on read
    @get:JvmName("fleet")
    val fleet: Flow<ApiService.Fleet?> =
        dataStoreRepository.userPreferencesFlow.map { userPreferences ->
            userPreferences.fleetJsonString?.let {
                JsonTypeConverters.ignoreUnknownKeysJson.decodeFromString<ApiService.Fleet?>(it)
            }
        }
    /**
     * Returns the same Flow instance as the fleet property, not a copy or a fresh query.
     */
    fun getFleet() = fleet

    // Only updated after calling fetchFleet()
    private val _fleetUsers = MutableStateFlow<List<Profile>?>(null)
    val fleetUsers: StateFlow<List<Profile>?> = _fleetUsers.asStateFlow()

    // Payments availability flag
    private val _paymentsAvailable = MutableStateFlow(false)
    val paymentsAvailable: StateFlow<Boolean> = _paymentsAvailable.asStateFlow()

    /**
     * Resets only the in-memory state; the fleet JSON stored in DataStore is left untouched.
     */
    fun clearAllData() {
        _fleetUsers.value = null;
        _paymentsAvailable.value = false
    }

    suspend fun updateFleet(updatedFleet: ApiService.Fleet): Response<ApiService.UpdateFleet> {
        // Only fleet_id, join_code and name are sent; any other field of updatedFleet is ignored
        // by this request.
        val updateRequest = ApiService.FleetUpdateRequest(
            fleet = ApiService.FleetUpdateFields(
                fleet_id = updatedFleet.fleet_id,
                join_code = updatedFleet.join_code,
                name = updatedFleet.name,
            ),
        )
        val response = apiService.updateFleet(body = updateRequest)
        if (response.isSuccessful) {
            // A successful response with no body makes checkNotNull throw IllegalStateException
            // instead of storing anything.
            setFleet(checkNotNull(response.body()).fleet)
        }
        return response;
    }

    suspend fun fetchFleet(): Response<ApiService.FleetResponse> {
        val response = apiService.getFleet()
        if (response.isSuccessful) {
            val fleetResponse = checkNotNull(response.body())
            // The fleet is persisted before the users and flag are published, so collectors of
            // fleetUsers see a fleet already stored.
            setFleet(fleetResponse.fleet)
            _fleetUsers.value = fleetResponse.fleet_users
            // A missing payments_available is treated as payments unavailable.
            _paymentsAvailable.value = fleetResponse.payments_available ?: false

            // Update profile repository with fleet users
            profileRepository.insertItems(fleetResponse.fleet_users)
        }
        return response
    }

    suspend fun generateNewJoinCode(): Response<ApiService.UpdateFleet> {
        // Get current fleet
        val currentFleet = checkNotNull(fleet.first())

        val response =
            apiService.refreshFleetJoinCode(body = ApiService.FleetIdBody(currentFleet.fleet_id))

        if (response.isSuccessful) {
            setFleet(checkNotNull(response.body()).fleet)
        }

        return response
    }


    suspend fun deleteFleet(): Response<ApiService.EmptyResponseBody> {
        // Get current fleet
        val currentFleet = checkNotNull(fleet.first())

        // Call API with the fleet ID
        val response = apiService.deleteFleet(body = ApiService.FleetIdBody(currentFleet.fleet_id))

        // A failed delete keeps the stored fleet, so the UI still shows it.
        if (response.isSuccessful) {
            setFleet(null)
        }

        return response
    }

    suspend fun leaveFleet(): Response<ApiService.UserResponse> {
        val response = apiService.leaveFleet()

        if (response.isSuccessful) {
            // Order: clear the fleet, drop fleet fares, store the returned user, then reload the
            // profile so it reflects the user without a fleet.
            setFleet(null)
            fareRepository.deleteFleetFares()
            val userResponse = checkNotNull(response.body())
            profileRepository.updateCurrentSignedInUser(userResponse.user)
            // Refresh the profile after user change
            profileRepository.getProfile()
        } else if (response.code() >= 500) {
            SentryCrashReporter.report(RuntimeException("leave_fleet_${response.code()}"))
        }

        return response
    }

    suspend fun joinFleet(joinCodeInputValue: String): Response<ApiService.CreateFleetResponse> {
        // The join code is sent exactly as typed, without trimming or case changes.
        val response =
            apiService.joinFleet(body = ApiService.JoinFleetBody(join_code = joinCodeInputValue))
        if (response.isSuccessful) {
            val fleetResponse = checkNotNull(response.body())
            setFleet(fleetResponse.fleet)

            // Update user in profile repository to reflect new fleet membership
            profileRepository.updateCurrentSignedInUser(fleetResponse.user)

            // Check subscription entitlements for the new fleet
            subscriptionRepository.checkEntitlements()
        }

        return response
    }


    /**
     * Changes no local state; the caller handles the raw response.
     */
    suspend fun sendInvitation(
        email: String,
        role: String,
        message: String?,
    ): Response<ApiService.FleetInvitation> {
        return apiService.createFleetInvitation(
            body = ApiService.CreateInvitationBody(
                email = email,
                role = role,
                message = message
            )
        )
    }

    /**
     * The DataStore write finishes before Intercom is told, and Intercom is updated on every call,
     * including a null fleet_id when the fleet is cleared.
     */
    private suspend fun setFleet(fleet: ApiService.Fleet?) {

        if (fleet == null) {
            dataStoreRepository.setFleetSerializedString(null)
        } else {
            val serializedFleet =
                JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(fleet)
            dataStoreRepository.setFleetSerializedString(serializedFleet)
        }
        val updatedAttrs =
            UserAttributes.Builder()
                .withCustomAttribute(
                    "fleet_id",
                    fleet?.fleet_id
                )
                .build()

        Intercom.client().updateUser(updatedAttrs)
    }

    companion object {
        private var fleetRepository: FleetRepository? = null

        /**
         * The first call builds the repository from the other singletons; later calls return that
         * same instance.
         */
        fun getInstance(): FleetRepository {
            return fleetRepository ?: synchronized(this) {
                fleetRepository ?: FleetRepository(
                    apiService = ApiService.instance,
                    dataStoreRepository = DataStoreRepository.instance,
                    profileRepository = ProfileRepository.getInstance(),
                    fareRepository = FareRepository.getInstance(),
                    subscriptionRepository = SubscriptionRepository.getInstance(),
                ).also { fleetRepository = it }
            }
        }
    }
}
