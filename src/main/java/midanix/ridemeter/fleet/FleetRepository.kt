/*
 * Keeps fleet, fleet-user and dispatch state for the app, calling ApiService and changing local
 * state only when a response is successful. Fleet results are encoded to JSON and written through
 * DataStoreRepository; the fleet flow decodes them back through FleetFlow, so callers learn of
 * changes by observing fleet rather than by reading return values. Dispatch state lives in
 * StateFlows, and shouldShowDispatchBottomSheet is derived from outboundDispatch through
 * DispatchFlow. One-shot UI events go through a channel. Dispatch history is paged with a cursor
 * kept between calls. A single shared instance comes from getInstance.
 */
package midanix.ridemeter.fleet

import android.app.Application
import androidx.annotation.StringRes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.api.ApiService.DispatchResponseBody
import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.DispatchLocation
import midanix.ridemeter.models.Profile
import midanix.ridemeter.models.Trip
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.profile.ProfileRepository
import midanix.ridemeter.sql.JsonTypeConverters
import retrofit2.Response

/**
 * Holds fleet and dispatch state, backed by [ApiService] and the fleet serialized
 * into the preferences DataStore.
 */
class FleetRepository private constructor(
    private val service: ApiService,
    private val profileRepository: ProfileRepository,
    private val dataStoreRepository: DataStoreRepository,
) {
    /**
     * Represents all one-shot state side-effects that can effect the view.
     */
    sealed class ViewEffects {
        /**
         * Carries a string resource id and the two values formatted into it. onAcceptDispatch
         * fills them with the accepting user's name or email and the location name.
         */
        class ShowToast(@StringRes val id: Int, val formatArgs1: String, val formatArgs2: String) : ViewEffects()

        class ShowTripEstimateScreen(val trip: Trip, val destination: ApiService.Place) : ViewEffects()
    }

    /**
     * This is a rendezvous channel: send suspends until a collector receives. Effects sent while
     * nothing collects wait in their launched coroutines rather than being dropped.
     */
    private val _viewEffects = Channel<ViewEffects>()
    /**
     * receiveAsFlow hands each effect to just one collector, so several collectors share the
     * effects instead of each seeing all of them.
     */
    val viewEffects = _viewEffects.receiveAsFlow()

    /**
     * The current fleet, deserialized from the stored user preferences, or null when none is stored.
     */
    val fleet: Flow<ApiService.Fleet?> = FleetFlow(dataStoreRepository.userPreferencesFlow)

    /**
     * Users of the fleet, updated by [fetchFleet].
     */
    private val _fleetUsers = MutableStateFlow<List<Profile>?>(null)
    val fleetUsers = _fleetUsers.asStateFlow()

    /**
     * The current outbound dispatch, set by [onOutboundDispatch] and cleared by [closeDispatch].
     */
    private val _outboundDispatch = MutableStateFlow<DispatchResponseBody?>(null)
    /**
     * Being a StateFlow, it skips a value equal to the current one, and new collectors get the
     * latest dispatch at once.
     */
    val outboundDispatch = _outboundDispatch.asStateFlow()

    /**
     * Latest fleet join code received through [onNewJoinFleetCode].
     */
    private val _joinCode = MutableStateFlow<String?>(null)
    val joinCode = _joinCode.asStateFlow()

    /**
     * Dispatch history loaded page by page.
     */
    private val _dispatchHistory = MutableStateFlow<List<DispatchResponseBody>>(emptyList())
    val dispatchHistory = _dispatchHistory.asStateFlow()

    /**
     * Emits true while there is an [outboundDispatch].
     */
    val shouldShowDispatchBottomSheet: Flow<Boolean> = DispatchFlow(outboundDispatch)

    /**
     * Success stores the returned fleet, which then reaches observers through fleet. A successful
     * response with no body fails checkNotNull with IllegalStateException, and the other calls
     * below handle this case the same way.
     */
    suspend fun createFleet(): Response<ApiService.CreateFleetResponse> {
        val response = service.createFleet()
        if (response.isSuccessful) {
            setFleet(checkNotNull(response.body()).fleet)
        }
        return response
    }

    /**
     * A null fleet stores null, so FleetFlow emits null. Any other fleet is encoded with the same
     * Json instance that FleetFlowCollector decodes with.
     */
    private suspend fun setFleet(fleet: ApiService.Fleet?) {
        if (fleet == null) {
            return dataStoreRepository.setFleetSerializedString(null)
        }
        val serializedStringFleet = JsonTypeConverters.ignoreUnknownKeysJson.encodeToString(fleet)
        dataStoreRepository.setFleetSerializedString(serializedStringFleet)
    }

    suspend fun updateFleet(updatedFleet: ApiService.Fleet): Response<ApiService.UpdateFleet> {
        val response = service.updateFleet(ApiService.UpdateFleet(updatedFleet))
        if (response.isSuccessful) {
            setFleet(checkNotNull(response.body()).fleet)
        }
        return response
    }

    /**
     * Only on success, and in this order: stores the fleet, publishes its users to fleetUsers,
     * then saves them in the profile repository.
     */
    suspend fun fetchFleet(): Response<ApiService.FleetResponse> {
        val response = service.getFleet()
        if (response.isSuccessful) {
            val fleetResponse = checkNotNull(response.body())
            setFleet(fleetResponse.fleet)
            _fleetUsers.value = fleetResponse.fleet_users
            profileRepository.insertItems(fleetResponse.fleet_users)
        }
        return response
    }

    suspend fun generateNewJoinCode(): Response<ApiService.UpdateFleet> {
        // Reads the fleet that is currently stored. If none is stored, checkNotNull throws before
        // any request is sent.
        val id = checkNotNull(fleet.first()).fleet_id
        val response = service.refreshFleetJoinCode(ApiService.FleetIdBody(id))
        if (response.isSuccessful) {
            setFleet(checkNotNull(response.body()).fleet)
        }
        return response
    }

    suspend fun deleteFleet(): Response<ApiService.EmptyResponseBody> {
        // Needs a stored fleet, as generateNewJoinCode does. Success clears the stored fleet, so
        // fleet emits null.
        val id = checkNotNull(fleet.first()).fleet_id
        val response = service.deleteFleet(ApiService.FleetIdBody(id))
        if (response.isSuccessful) {
            setFleet(null)
        }
        return response
    }

    suspend fun leaveFleet(): Response<ApiService.UserResponse> {
        val response = service.leaveFleet()
        if (response.isSuccessful) {
            // Clears the stored fleet first, then saves the user returned by the server, then
            // calls getProfile on the profile repository.
            setFleet(null)
            val user = checkNotNull(response.body()).user
            profileRepository.updateCurrentSignedInUser(user)
            profileRepository.getProfile()
        }
        return response
    }

    suspend fun joinFleet(joinCodeInputValue: String): Response<ApiService.CreateFleetResponse> {
        val response = service.joinFleet(ApiService.JoinFleetBody(joinCodeInputValue))
        if (response.isSuccessful) {
            val userAndFleetResponse = checkNotNull(response.body())
            setFleet(userAndFleetResponse.fleet)
            profileRepository.updateCurrentSignedInUser(userAndFleetResponse.user)
        }
        return response
    }

    suspend fun dispatchUserToLocation(
        dispatchLocation: DispatchLocation,
        user: Profile,
    ): Response<ApiService.DispatchResponseBody> {
        val dispatchRequestParams = ApiService.DispatchRequestParams(
            dispatchLocation,
            user.id,
        )
        val response = service.dispatchDriver(
            ApiService.DispatchRequestBody(dispatchRequestParams),
        )
        if (response.isSuccessful) {
            // A successful dispatch becomes the outbound dispatch, turning
            // shouldShowDispatchBottomSheet true until closeDispatch runs.
            onOutboundDispatch(checkNotNull(response.body()))
        }
        return response
    }

    suspend fun acceptDispatch(
        dispatchId: String,
    ): Response<DispatchResponseBody> {
        val request = ApiService.AcceptDispatchRequestBody(dispatchId)
        val response = service.acceptDispatch(request)

        if (response.isSuccessful) {
        }
        return response
    }

    /**
     * Clearing the dispatch makes shouldShowDispatchBottomSheet emit false.
     */
    fun closeDispatch() {
        _outboundDispatch.value = null
    }

    /**
     * Sets the current outbound [DispatchResponseBody].
     */
    fun onOutboundDispatch(dispatchResponseBody: DispatchResponseBody) {
        _outboundDispatch.value = dispatchResponseBody
    }

    fun onAcceptDispatch(
        dispatch: Dispatch,
        dispatchUser: Profile,
        targetUser: Profile,
    ) {
        // Updates the outbound dispatch when the accepted dispatch is the one currently held.
        if (outboundDispatch.value?.dispatch?.id == dispatch.id) {
            // Wraps the accepted dispatch with both users and replaces the held one. With no
            // dispatch held, the left side of the check is null, so any dispatch with a non-null
            // id takes the toast branch.
            onOutboundDispatch(DispatchResponseBody(dispatch, dispatchUser, targetUser))
        } else {
            // Otherwise, toast who accepted the dispatch and for which location.
            CoroutineScope(Dispatchers.Main).launch {
                // Sent from a new coroutine on the main dispatcher because this method is not
                // suspending, while the channel's send may suspend until a collector receives.
                _viewEffects.send(
                    ViewEffects.ShowToast(
                        R.string.dispatch_accepted_by,
                        targetUser.full_name ?: targetUser.email,
                        dispatch.dispatch_location.name,
                    ),
                )
            }
        }
    }

    fun onNewJoinFleetCode(joinCode: String) {
        _joinCode.value = joinCode
    }

    /**
     * Pagination state for [getDispatchHistory].
     */
    private var cursor: String? = null
    /**
     * Starts true so that a first load is attempted. After each successful page it mirrors the
     * server's hasMore flag.
     */
    var hasMoreTrips = true
        private set

    suspend fun getDispatchHistory(
        shouldClearTripsAfterLoad: Boolean = false,
    ): Response<ApiService.GetDispatchesResponse> {
        // Example: the list holds 10 entries and the cursor is c1. A plain call sends c1 with page
        // size 10 and appends the next 10, giving 20. A clearing call sends a null cursor and
        // replaces the list with the first page of 10. A failed call leaves the list, cursor and
        // hasMoreTrips unchanged.
        val request = ApiService.GetDispatchPageRequest(if (shouldClearTripsAfterLoad) null else cursor, 10)
        val response = service.getDispatchHistory(request)
        if (response.isSuccessful) {
            val dispatchResponse = checkNotNull(response.body())
            // Clearing requests the first page and replaces the list with it instead of
            // appending to it.
            if (shouldClearTripsAfterLoad) {
                _dispatchHistory.value = dispatchResponse.dispatches
            } else {
                _dispatchHistory.value = dispatchHistory.value + dispatchResponse.dispatches
            }
            // The cursor is taken from every successful response, so the next plain call continues
            // after the page just loaded.
            this.cursor = dispatchResponse.cursor
            this.hasMoreTrips = dispatchResponse.hasMore
        }
        return response
    }

    fun onTripEstimateWithDestination(trip: Trip, destination: ApiService.Place) {
        // Like ShowToast, this is sent from a main-dispatcher coroutine so that the non-suspending
        // caller does not wait for a collector.
        CoroutineScope(Dispatchers.Main).launch {
            _viewEffects.send(ViewEffects.ShowTripEstimateScreen(trip, destination))
        }
    }

    companion object {
        /**
         * Holds the one shared repository that getInstance creates.
         */
        private var fleetRepository: FleetRepository? = null

        /**
         * The application is used only on the first call, to build the dependencies. Later calls
         * return the cached instance and ignore the argument.
         */
        fun getInstance(application: Application): FleetRepository {
            if (fleetRepository == null) {
                fleetRepository = FleetRepository(
                    ApiService.instance,
                    ProfileRepository.getInstance(application),
                    DataStoreRepository.getInstance(application),
                )
            }
            // checkNotNull is needed because the field is a mutable nullable var, which the
            // compiler cannot smart-cast.
            return checkNotNull(fleetRepository)
        }
    }
}
