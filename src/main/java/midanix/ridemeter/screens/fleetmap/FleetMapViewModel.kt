/*
 * Drives the fleet map screen by merging the fleet, its member profiles, realtime presence, user
 * preferences and the premium flag into one FleetMapUiState, sorting members by online status or,
 * once a dispatch place is picked, by distance to it. Screen resume and pause start and stop a
 * ten-second fleet poll, the realtime subscription and device location fixes. Dispatching runs in
 * order: pick a place through autocomplete, pick a member, confirm in a dialog, then send through
 * the dispatch repository. Camera framing is computed from member, dispatch and device locations
 * and pushed into the UI state.
 */
package midanix.ridemeter.screens.fleetmap

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.libraries.places.api.model.Place
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch
import midanix.ridemeter.DispatchHistoryScreenRoute
import midanix.ridemeter.ManageFleetScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.RealtimeConnectionFunnel
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.models.DispatchLocation
import midanix.ridemeter.models.Profile
import midanix.ridemeter.models.getRealtimeStatus
import midanix.ridemeter.models.toLatLng
import midanix.ridemeter.repository.DataStoreRepository
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.base.AutocompleteConfig
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.StringWrapper

class FleetMapViewModel(
    private val fleetRepository: FleetRepository,
    private val dispatchRepository: DispatchRepository,
    dataStoreRepository: DataStoreRepository,
    private val supabaseRealtimeRepository: SupabaseRealtimeRepository,
    subscriptionRepository: SubscriptionRepository,
) : BaseViewModel<FleetMapUiState>(
        initialState = FleetMapUiState(),
        dataStoreRepository = dataStoreRepository,
        subscriptionRepository = subscriptionRepository,
    ) {
    /**
     * Set only through initializeLocationClient, so onScreenResumedWithLocationPermission must run
     * before any call to startLocationUpdates or stopLocationUpdates.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Remembered so screenResumedAction can restart location updates on later resumes without the
     * permission being passed again.
     */
    private var hasLocationPermission = false
    /**
     * Device position used when framing the camera; written by the location callback and by
     * onLocationResult, which ignores null results.
     */
    private var lastLocation: Location? = null

    override val testTag = "fleet_map"

    /**
     * Polling timer created by startQueryingLocationUpdates and cancelled by
     * stopQueryingLocationUpdates.
     */
    private var timer: Timer? = null

    /**
     * A non-null value puts the screen in dispatch mode: distance-sorted list, marker, CANCEL
     * button, and taps on members lead to the confirm dialog.
     */
    private var dispatchPlace: DispatchLocation? = null
    /**
     * Only changes of this counter matter, never its value; MutableStateFlow drops a value equal
     * to the current one, so each change increments it to force a new emission.
     */
    private val dispatchPlaceVersion = MutableStateFlow(0)
    /**
     * Last bounds framed by updateMapBounds, passed to place autocomplete as its location bounds;
     * stays null until a framing succeeds.
     */
    private var mapLatLngBounds: LatLngBounds? = null
    /**
     * Member chosen for the pending dispatch, read by onConfirmDispatchClicked and cleared
     * whenever the confirm dialog closes or the selection is abandoned.
     */
    private var dispatchUserSelected: FleetUserUiModel? = null

    /**
     * Takes one fix per request: the first result is stored and updates are removed at once, so
     * each startLocationUpdates yields a single position.
     */
    private val locationCallback: LocationCallback =
        object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                lastLocation = locationResult.lastLocation
                stopLocationUpdates()
            }
        }

    init {
        // The combined block re-runs whenever any of the five sources emits, rebuilding the list
        // and flags from the latest values of all of them.
        combine(
            fleetRepository.fleet.combine(dispatchPlaceVersion) { fleet, _ -> fleet },
            fleetRepository.fleetUsers,
            supabaseRealtimeRepository.presenceData,
            dataStoreRepository.userPreferencesFlow,
            subscriptionRepository.isPremiumFleetEnabled,
        ) { fleet, fleetMembers, onlineStatuses, preferences, isPremiumFleetEnabled ->
            val sharingWithFleet =
                preferences.isSharingWithFleet
            val nightMode = preferences.nightMode
            // dispatchPlace is a plain field read here. Setting or clearing it bumps
            // dispatchPlaceVersion, which re-runs this block to refresh the list, button and marker.
            updateUiState {
                // Members with a known location, closest to the dispatch place first
                val fleetMembersWithLocation =
                    fleetMembers?.filter { fleetMember ->
                        fleetMember.getRealtimeStatus(onlineStatuses)?.fleet_location != null
                    }?.sortedBy { fleetMember ->
                        val dispatchLocation = dispatchPlace ?: return@sortedBy 0f
                        val dispatchLatLng = dispatchLocation.dispatch_location.toLatLng()
                        // The filter above kept only members whose realtime status carries a
                        // fleet_location.
                        val fleetMemberLocation =
                            fleetMember.getRealtimeStatus(onlineStatuses)?.fleet_location ?: error("Required value was null.")
                        // Location.distanceBetween writes the distance in meters into results[0],
                        // which becomes the sort key, so the nearest member comes first.
                        val results = FloatArray(1)
                        Location.distanceBetween(
                            dispatchLatLng.latitude,
                            dispatchLatLng.longitude,
                            fleetMemberLocation.lat,
                            fleetMemberLocation.lon,
                            results,
                        )
                        results[0]
                    }?.map { it.toFleetUserUiModel(presenceMap = onlineStatuses) }

                // Online members come first. Within each group, names are compared as displayName1
                // against displayName2, so "Al" sorts before "Bo".
                val fleetMembersForList = fleetMembers?.map { fleetMember ->
                    fleetMember.toFleetUserUiModel(presenceMap = onlineStatuses)
                }?.sortedWith(
                    Comparator { fleetMember1, fleetMember2 ->
                        val isOnline1 = fleetMember1.isOnline
                        val isOnline2 = fleetMember2.isOnline
                        if (isOnline1 && !isOnline2) {
                            return@Comparator -1
                        } else if (!isOnline1 && isOnline2) {
                            return@Comparator 1
                        }

                        fleetMember1.displayName.compareTo(fleetMember2.displayName)
                    },
                )

                // Dispatch mode picks the distance-sorted list of located members; otherwise every
                // member is shown in the online-first order.
                it.copy(
                    mapMarkerLocation = if (dispatchPlace != null) dispatchPlace?.dispatch_location?.toLatLng() else null,
                    fleetMembers =
                        if (dispatchPlace != null) {
                            fleetMembersWithLocation ?: listOf()
                        } else {
                            fleetMembersForList ?: listOf()
                        },
                    userNightModePreference = nightMode,
                    dispatchButtonState = if (dispatchPlace == null) DispatchButtonState.START else DispatchButtonState.CANCEL,
                    isSheetActionBarVisible = dispatchPlace == null,
                    isOnlineButtonVisible = sharingWithFleet,
                    isOfflineButtonVisible = !sharingWithFleet,
                    isWalkieTalkieIconVisible = sharingWithFleet,
                )
            }

            // Evaluated on every emission, so losing the fleet or the premium flag at any time
            // sends the user to the manage fleet screen.
            if (fleet == null || !isPremiumFleetEnabled) {
                sendViewEffect(
                    BaseViewEffect.NavigateToRoute(
                        ManageFleetScreenRoute,
                    ),
                )
            }
        }.launchIn(viewModelScope)
    }

    /**
     * Marks the realtime connection as wanted, restarts the fleet poll and subscription, and asks
     * for a fresh device fix.
     */
    override suspend fun screenResumedAction(context: Context) {
        SupabaseRealtimeRepository.getInstance().shouldKeepRealtimeConnection = true
        startQueryingLocationUpdates()
        // The fix request that screenPausedAction removed is made again.
        if (::fusedLocationClient.isInitialized && hasLocationPermission) {
            startLocationUpdates()
        }
    }

    /**
     * The caller is expected to have checked the permission; updates are requested only when
     * hasLocationPermission is true.
     */
    @SuppressLint("MissingPermission")
    fun onScreenResumedWithLocationPermission(
        fusedLocationClient: FusedLocationProviderClient,
        hasLocationPermission: Boolean,
    ) {
        initializeLocationClient(fusedLocationClient)
        this.hasLocationPermission = hasLocationPermission
        if (hasLocationPermission) {
            startLocationUpdates()
        }
    }

    /**
     * Mirrors screenResumedAction: releases the realtime connection flag, stops polling, and
     * removes any pending location request.
     */
    override suspend fun screenPausedAction() {
        SupabaseRealtimeRepository.getInstance().shouldKeepRealtimeConnection = false
        stopQueryingLocationUpdates()
        if (::fusedLocationClient.isInitialized) {
            stopLocationUpdates()
        }
    }

    fun onOnlineOfflineButtonClicked() {
        viewModelScope.launch {
            // Reads the stored preference once and writes its negation; the combine block then
            // swaps the online and offline buttons and the walkie-talkie icon.
            val newStatus = !dataStoreRepository.userPreferencesFlow.first().isSharingWithFleet
            dataStoreRepository.setIsSharingWithFleet(newStatus)
            if (newStatus) {
                RealtimeConnectionFunnel.onlineClicked()
            } else {
                RealtimeConnectionFunnel.offlineClicked()
            }
        }
    }

    /**
     * Closes any open contact card before place autocomplete opens, so the selected member is
     * cleared first.
     */
    fun onDispatchButtonClicked() {
        updateUiState {
            it.copy(
                selectedMember = null,
                isFleetMemberContactCardVisible = false,
            )
        }

        // Autocomplete is biased to the bounds last framed on the map; before any framing
        // mapLatLngBounds is null.
        launchPlacesAutocomplete(
            AutocompleteConfig(
                fields =
                    listOf(
                        Place.Field.ID,
                        Place.Field.DISPLAY_NAME,
                        Place.Field.LOCATION,
                        Place.Field.FORMATTED_ADDRESS,
                        Place.Field.WEBSITE_URI,
                    ),
                locationBounds = mapLatLngBounds,
                boundsLatPadding = 0.01,
                boundsLngPadding = 0.01,
            ),
        )
    }

    fun onDispatchHistoryClicked() {
        navigateToRoute(DispatchHistoryScreenRoute)
    }

    fun onWalkieTalkieClicked() {
        updateUiState { it.copy(isWalkieTalkieDialogVisible = true) }
    }

    fun onManageFleetClicked() {
        navigateToRoute(ManageFleetScreenRoute)
    }

    /**
     * Without a verified number the call cannot start, so the user gets a toast plus a share sheet
     * with instructions to send to the driver.
     */
    fun onContactCardPhoneClicked(phoneNumber: String?) {
        if (phoneNumber != null) {
            sendViewEffect(BaseViewEffect.StartPhoneCall(phoneNumber))
        } else {
            sendViewEffect(
                BaseViewEffect.ShowToast(
                    StringWrapper.fromResource(R.string.please_share_these_instructions_with_your_driver_on_how_to_verify_their_phone_number),
                ),
            )
            sendViewEffect(
                BaseViewEffect.ShareContent(
                    StringWrapper.fromResource(
                        R.string.i_want_to_call_you_through_meter_app_please_verify_your_phone_number_at_https_www_meterapp_co_en_verify_otp_phone_change,
                    ),
                ),
            )
        }
    }

    /**
     * Same fallback as the phone button, but with the texting version of the instructions.
     */
    fun onContactCardSmsClicked(phoneNumber: String?) {
        if (phoneNumber != null) {
            sendViewEffect(BaseViewEffect.SendSms(phoneNumber))
        } else {
            sendViewEffect(
                BaseViewEffect.ShowToast(
                    StringWrapper.fromResource(R.string.please_share_these_instructions_with_your_driver_on_how_to_verify_their_phone_number),
                ),
            )
            sendViewEffect(
                BaseViewEffect.ShareContent(
                    StringWrapper.fromResource(
                        R.string.i_want_to_text_you_through_meter_app_please_verify_your_phone_number_at_https_www_meterapp_co_en_verify_otp_phone_change,
                    ),
                ),
            )
        }
    }

    /**
     * A place without a location is ignored; formatted address, id and display name must also be
     * present, or error() throws IllegalStateException.
     */
    fun onPlaceSelected(place: Place) {
        if (place.location != null) {
            dispatchPlace =
                place.let {
                    DispatchLocation(
                        address = it.formattedAddress ?: error("Required value was null."),
                        place_id = it.id ?: error("Required value was null."),
                        name = it.displayName ?: error("Required value was null."),
                        dispatch_location = midanix.ridemeter.models.Location(lat = it.location!!.latitude, lon = it.location!!.longitude),
                    )
                }
            // Triggers the combine block to switch into dispatch mode with the new marker and
            // distance order.
            dispatchPlaceVersion.value += 1

            // If a member was already selected when the place arrived, the flow goes straight to
            // the confirm dialog for that member.
            if (currentState.selectedMember != null) {
                onDispatchUserSelected(
                    user = currentState.selectedMember!!,
                )
            }
        }
    }

    /**
     * Leaving dispatch mode also needs the version bump so the list, marker and button revert.
     */
    private fun clearDispatchPlace() {
        dispatchPlace = null
        dispatchPlaceVersion.value += 1
    }

    /**
     * Stores the member first so the confirm button can read it, then abandons silently, clearing
     * it, when the profile is missing from the fleet or the member is offline.
     */
    private fun onDispatchUserSelected(user: FleetUserUiModel) {
        dispatchUserSelected = user
        viewModelScope.launch {
            findProfileById(user.id) ?: run {
                dispatchUserSelected = null
                return@launch
            }

            if (!user.isOnline) {
                dispatchUserSelected = null
                return@launch
            }

            // The message takes the member's display name and the dispatch address; confirm routes
            // to onConfirmDispatchClicked and both dismiss paths to dismissConfirmDispatchDialog.
            val confirmDispatchDialog =
                GeneralAlertDialog(
                    isConfirmButtonVisible = true,
                    isDismissButtonVisible = true,
                    titleRes = R.string.confirm_dispatch,
                    messageRes = R.string.confirm_dispatch_body,
                    messageArgs =
                        listOf(
                            user.displayName,
                            dispatchPlace?.address ?: error("Required value was null."),
                        ),
                    onConfirmButtonTapped = ::onConfirmDispatchClicked,
                    confirmButtonStringRes = R.string.send,
                    isConfirmButtonEnabled = true,
                    onDismissRequest = ::dismissConfirmDispatchDialog,
                    dismissButtonStringRes = R.string.cancel,
                    onDismissButtonTapped = ::dismissConfirmDispatchDialog,
                    testTag = "fleet_map_dispatch_confirmation_dialog",
                )

            updateUiState {
                it.copy(
                    generalAlertDialog = confirmDispatchDialog,
                )
            }
        }
    }

    /**
     * Shows the dialog spinner and locks dismissal while the request runs; every outcome ends by
     * closing the dialog.
     */
    fun onConfirmDispatchClicked() {
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            updateUiState {
                it.copy(
                    generalAlertDialog =
                        it.generalAlertDialog?.copy(
                            isLoadingSpinnerVisible = true,
                            isDismissButtonEnabled = false,
                        ),
                )
            }

            try {
                // Missing selection, profile, dispatch place or member location throws inside the
                // try, so it is reported, shown as a network error toast and the dialog closed
                // like a failed request.
                val dispatchUser = dispatchUserSelected ?: error("Required value was null.")
                val profile = findProfileById(dispatchUser.id) ?: error("Could not find profile for dispatch user")
                // The member's position comes from the presence snapshot captured in the UI model
                // when the member was tapped, not from the latest presence data.
                val currentLocation = dispatchUser.presence?.fleet_location
                val response =
                    dispatchRepository.dispatchUserToLocation(
                        dispatchLocation = dispatchPlace ?: error("Required value was null."),
                        user = profile,
                        targetDriverLocation = currentLocation ?: error("Required value was null."),
                    )
                // A non-success HTTP response gets a toast but is not reported to crash reporting,
                // unlike thrown errors.
                if (!response.isSuccessful) {
                    sendNetworkErrorToast()
                    dismissConfirmDispatchDialog()
                    return@launch
                }

                dismissConfirmDispatchDialog()
            } catch (e: Throwable) {
                SentryCrashReporter.report(e)
                sendNetworkErrorToast()
                dismissConfirmDispatchDialog()
            }
        }
    }

    /**
     * The dispatch place is kept unless the contact card is open, so after a dispatch or cancel
     * the user can pick another member from the same distance-sorted list.
     */
    private fun dismissConfirmDispatchDialog() {
        dispatchUserSelected = null
        if (currentState.isFleetMemberContactCardVisible) {
            clearDispatchPlace()
        }
        updateUiState { it.copy(generalAlertDialog = null) }
    }

    fun onSendTextToSpeechMessage(message: String) {
        // Sending counts as failed when there is no fleet, since the fleet id is needed; the
        // walkie-talkie dialog closes after either outcome.
        viewModelScope.launch {
            val success =
                fleetRepository.fleet
                    .first()
                    ?.fleet_id
                    ?.let {
                        supabaseRealtimeRepository.sendMessage(
                            fleetId = it,
                            message = message,
                        )
                    } ?: false

            if (success) {
                sendViewEffect(
                    BaseViewEffect.ShowToast(
                        StringWrapper.fromResource(R.string.message_sent_successfully),
                    ),
                )
            } else {
                SentryCrashReporter.report(IllegalStateException("Failed to send message"))
                sendNetworkErrorToast()
            }

            onWalkieTalkieDialogDismissed()
        }
    }

    fun onCancelDispatchClicked() {
        clearDispatchPlace()
    }

    fun onWalkieTalkieDialogDismissed() {
        updateUiState { it.copy(isWalkieTalkieDialogVisible = false) }
    }

    /**
     * In dispatch mode a tap starts dispatch confirmation; otherwise it opens the contact card
     * and, if the member has a location, centers the camera on it at zoom 16.
     */
    fun onUserSelected(user: FleetUserUiModel) {
        if (dispatchPlace != null) {
            onDispatchUserSelected(user)
        } else {
            updateUiState {
                it.copy(
                    isFleetMemberContactCardVisible = true,
                    selectedMember = user,
                )
            }

            viewModelScope.launch {
                findProfileById(user.id)

                user.presence?.fleet_location?.run {
                    updateUiState {
                        it.copy(
                            cameraPosition = CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 16.0f),
                        )
                    }
                }
            }
        }
    }

    /**
     * Closing the card reframes the map over all members, the dispatch place and the device,
     * instead of leaving it zoomed on one member.
     */
    fun onDismissSelectedDriverClicked(cameraUpdatePadding: Float = 60.0f) {
        updateUiState {
            it.copy(
                selectedMember = null,
                isFleetMemberContactCardVisible = false,
            )
        }
        viewModelScope.launch {
            updateMapBounds(
                dispatchPlace = dispatchPlace,
                lastLocation = lastLocation,
                camUpdatePadding = cameraUpdatePadding,
            )
        }
    }

    /**
     * Timer.schedule(task, 0, 10000L) fetches the fleet immediately and then every 10 seconds; the
     * task runs on the timer thread and hands the request to a coroutine on the IO dispatcher.
     */
    fun startQueryingLocationUpdates() {
        timer =
            Timer().apply {
                schedule(
                    object : TimerTask() {
                        override fun run() {
                            viewModelScope.launch(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
                                val response = fleetRepository.fetchFleet()

                                if (!response.isSuccessful) {
                                    sendNetworkErrorToast()
                                }
                            }
                        }
                    },
                    0,
                    10000L,
                )
            }

        // Realtime subscription needs both the current profile id and the fleet id; if either is
        // missing yet, nothing subscribes and the gap is reported.
        viewModelScope.launch {
            val profileId =
                dataStoreRepository.userPreferencesFlow
                    .first()
                    .currentUserProfileId
            val fleetId = fleetRepository.fleet.first()?.fleet_id

            if (profileId != null && fleetId != null) {
                supabaseRealtimeRepository.ensureRealtimeSubscription(
                    profileId = profileId,
                    fleetId = fleetId,
                )
            } else {
                SentryCrashReporter.report(IllegalStateException("Profile id is null or fleet Id is null"))
            }
        }
    }

    /**
     * The realtime subscription is dropped only when the user is not sharing with the fleet, so a
     * user marked online keeps broadcasting while the screen is paused.
     */
    fun stopQueryingLocationUpdates() {
        timer?.cancel()

        viewModelScope.launch {
            val currentSharingWithFleet = dataStoreRepository.userPreferencesFlow.first().isSharingWithFleet

            if (!currentSharingWithFleet) {
                supabaseRealtimeRepository.maybeUnsubscribe()
            }
        }
    }

    /**
     * While a member is selected the camera stays on that member, so framing is skipped.
     */
    fun onMapLoaded(cameraUpdatePadding: Float = 60.0f) {
        viewModelScope.launch {
            if (currentState.selectedMember == null) {
                updateMapBounds(
                    dispatchPlace = dispatchPlace,
                    lastLocation = lastLocation,
                    camUpdatePadding = cameraUpdatePadding,
                )
            }
        }
    }

    /**
     * Like closing the contact card: clears the selection and reframes over all known points,
     * including the device position.
     */
    fun onMyLocationButtonClicked(cameraUpdatePadding: Float = 60.0f) {
        updateUiState {
            it.copy(
                selectedMember = null,
                isFleetMemberContactCardVisible = false,
            )
        }
        viewModelScope.launch {
            updateMapBounds(
                dispatchPlace = dispatchPlace,
                lastLocation = lastLocation,
                camUpdatePadding = cameraUpdatePadding,
            )
        }
    }

    /**
     * Back presses unwind one layer at a time: the confirm dialog first, then dispatch mode, then
     * the selected member, and only then normal navigation.
     */
    override fun onBackNavigation() {
        if (currentState.generalAlertDialog != null || dispatchPlace != null || currentState.selectedMember != null) {
            if (currentState.generalAlertDialog != null) {
                dismissConfirmDispatchDialog()
            } else if (dispatchPlace != null) {
                clearDispatchPlace()
            } else if (currentState.selectedMember != null) {
                onDismissSelectedDriverClicked()
            } else {
                dismissConfirmDispatchDialog()
                clearDispatchPlace()
            }
        } else {
            super.onBackNavigation()
        }
    }

    /**
     * Callers pass the current dispatch place and device location; member points come from the
     * list now shown, so in dispatch mode only located members and the dispatch place count.
     */
    private suspend fun updateMapBounds(
        dispatchPlace: DispatchLocation?,
        lastLocation: Location?,
        camUpdatePadding: Float,
    ) {
        val mapBoundsBuilder = mutableListOf<LatLng>()

        currentState.fleetMembers.forEach {
            val fleetMemberLocation = it.presence?.fleet_location

            if (fleetMemberLocation != null) {
                mapBoundsBuilder.add(LatLng(fleetMemberLocation.lat, fleetMemberLocation.lon))
            }
        }

        dispatchPlace?.dispatch_location?.toLatLng()?.run { mapBoundsBuilder.add(this) }

        lastLocation?.run { mapBoundsBuilder.add(LatLng(latitude, longitude)) }

        // With no point known, the camera and mapLatLngBounds are left as they are.
        if (mapBoundsBuilder.isEmpty()) {
            return
        }

        val boundsBuilder = LatLngBounds.Builder()
        mapBoundsBuilder.forEach {
            boundsBuilder.include(it)
        }

        val bounds = boundsBuilder.build()

        val northeast = bounds.northeast
        val southwest = bounds.southwest
        // Spans are in degrees; for one point both are 0, and for points 0.002 apart in both
        // latitude and longitude the sum is 0.004, which is within 0.005, so the camera zooms to
        // level 16 on the center.
        val latDiff = kotlin.math.abs(northeast.latitude - southwest.latitude)
        val lngDiff = kotlin.math.abs(northeast.longitude - southwest.longitude)

        // Points too close together to frame as bounds; zoom on their center instead
        val shouldZoomToFirstPoint = (latDiff + lngDiff) <= 0.005

        val update = if (shouldZoomToFirstPoint) {
            CameraUpdateFactory.newLatLngZoom(
                bounds.center,
                16.0f
            )
        } else {
            // Otherwise the bounds are framed with the padding in pixels, truncated to an integer,
            // so 60.0f becomes 60.
            CameraUpdateFactory.newLatLngBounds(bounds, camUpdatePadding.toInt())
        }

        mapLatLngBounds = bounds

        updateUiState {
            it.copy(
                cameraPosition = update,
            )
        }
    }

    /**
     * Must be called before any location start or stop, since the client field is lateinit.
     */
    fun initializeLocationClient(client: FusedLocationProviderClient) {
        this.fusedLocationClient = client
    }

    fun onLocationResult(lastLocation: Location?) {
        if (lastLocation != null) {
            this.lastLocation = lastLocation
        }
    }

    /**
     * The cached last location is applied at once through the success listener, while the request
     * for high-accuracy updates every 50 ms delivers a fresh fix on the main looper.
     */
    fun startLocationUpdates() {
        val request =
            LocationRequest
                .Builder(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    50,
                ).build()

        fusedLocationClient.lastLocation.addOnSuccessListener {
            onLocationResult(it)
        }

        fusedLocationClient.requestLocationUpdates(
            request,
            locationCallback,
            Looper.getMainLooper(),
        )
    }

    /**
     * Throws UninitializedPropertyAccessException if no client was set; screenPausedAction checks
     * first.
     */
    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Looks up the latest fleet member profiles snapshot; returns null when the list is absent or
     * has no matching id.
     */
    private suspend fun findProfileById(id: String): Profile? {
        return fleetRepository.fleetUsers.first()?.firstOrNull { it.id == id }
    }

    /**
     * Builds the view model from the repository singletons, so it shares their state with the rest
     * of the app.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FleetMapViewModel(
                FleetRepository.getInstance(),
                DispatchRepository.getInstance(),
                DataStoreRepository.getInstance(),
                SupabaseRealtimeRepository.getInstance(),
                SubscriptionRepository.getInstance(),
            ) as T
    }
}

/**
 * A member counts as online exactly when presence data has an entry for them; the display name
 * falls back to email when full_name is null.
 */
fun Profile.toFleetUserUiModel(
    presenceMap: Map<String, SupabaseRealtimeRepository.FleetLocationPresence>
): FleetUserUiModel {
    val realtimeStatus = this.getRealtimeStatus(presenceMap)
    return FleetUserUiModel(
        id = id,
        displayName = full_name ?: email,
        profilePhotoUrl = profile_photo_url,
        isOnline = realtimeStatus != null,
        phone = phone,
        presence = realtimeStatus,
    )
}
