/*
 * Drives the start-ride screen by merging ride services, saved preferences, the last location fix,
 * loading state, ride usage, fleet and subscription flags into one UI state that is rebuilt on
 * every emission. Choices the user makes are written to the DataStore rather than straight into
 * the state, and the combine reads them back on its next emission. Location fixes start a fare
 * fetch when no services are cached or the cached fare info is stale. Starting a ride goes through
 * a permission check, a monthly ride-limit check and an optional switch to fleet sharing, then
 * ends in a StartRideService view effect.
 */
package midanix.ridemeter.screens.startride

import android.content.Context
import android.os.Build
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QrCode
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch
import midanix.ridemeter.EditCustomFareScreenRoute
import midanix.ridemeter.HistoryListScreenRoute
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.RealtimeConnectionFunnel
import midanix.ridemeter.RidingFragmentRoute
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.common.util.PermissionUtils
import midanix.ridemeter.common.util.Utils
import midanix.ridemeter.logging.SentryLogger
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.Location
import midanix.ridemeter.models.RideService
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.repository.FareRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.PermissionResultState
import midanix.ridemeter.repository.RideUsageRepository
import midanix.ridemeter.repository.StartRideRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.helper.combine
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.fab.FabState
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemTrailingContent
import midanix.ridemeter.screens.base.uistate.component.tabrow.TabRowState
import midanix.ridemeter.screens.base.uistate.component.tabrow.TabState
import midanix.ridemeter.screens.riding.RidingRepository

/**
 * Backing flows below are private; the UI only sees StartRideUiState, which the combine in init
 * rebuilds from these flows plus the repositories.
 */
class StartRideViewModel(
    private val startRideRepository: StartRideRepository,
    private val fleetRepository: FleetRepository,
    private val fareRepository: FareRepository,
    private val supabaseRepository: SupabaseRealtimeRepository,
    private val rideUsageRepository: RideUsageRepository
) : BaseViewModel<StartRideUiState>(StartRideUiState()) {
    override val testTag: String = "start_ride"
    /**
     * Set to true alongside the onLocationUpdated override below, which keeps each fix in
     * lastLocationFlow.
     */
    override val usesCurrentLocation: Boolean = true

    /**
     * Raised by fetchFareInfo for the length of a fetch and fed into the combine, where it becomes
     * primaryLoadingState.
     */
    private val isLoading = MutableStateFlow(false)
    /**
     * Stays null until the first onLocationUpdated call; while null the QR button is disabled and
     * the start-ride effect carries no location.
     */
    private val lastLocationFlow = MutableStateFlow<Location?>(null)

    /**
     * Set when a fare fetch returns an unsuccessful response; while true, onLocationUpdated
     * returns before checking whether to refetch, and only fetchFareInfo sets it back to false.
     */
    private val wasFetchFareError = MutableStateFlow(false)
    /**
     * Mirrors of the service and fare the combine last chose, so that click handlers outside the
     * combine can read them without recomputing.
     */
    private val selectedRideService = MutableStateFlow<RideService?>(null)
    private val selectedFare = MutableStateFlow<Fare?>(null)

    init {
        // Runs once at construction on the IO dispatcher, with the shared API exception handler
        // catching failures from either repository call.
        viewModelScope.launch(ApiService.coroutineExceptionHandler + Dispatchers.IO) {
            // If there are no ride services available, we should fetch fare info.
            fareRepository.getFares()
            // first() reads only the current list of services; it does not keep watching for later
            // changes.
            val rideServices = startRideRepository.rideServices.first()

            if (rideServices.isEmpty()) {
                // At construction lastLocationFlow still holds null, so this fetch goes out
                // without a location.
                startRideRepository.fetchFareInfo(lastLocationFlow.value)
            }
        }

        // Every emission from any of these nine sources recomputes the whole UI state below, so
        // each field must be derivable from the current values alone.
        combine(
            startRideRepository.rideServices,
            dataStoreRepository.userPreferencesFlow,
            lastLocationFlow,
            isLoading,
            rideUsageRepository.rideUsage,
            fleetRepository.fleet,
            subscriptionRepository.isMeterProEnabled,
            subscriptionRepository.isPremiumFleetEnabled,
            subscriptionRepository.shouldDisableAdsFlow,
        ) {
            rideFares,
            userPreferences,
            location,
            loading,
            usage,
            fleet,
            isMeterProEnabled,
            isPremiumFleetEnabled,
            disableAds ->
            // Find selected ride service or default to first available
            val selectedRideService = userPreferences.selectedRideService?.let { savedService ->
                rideFares.firstOrNull { it.serviceName == savedService.serviceName }?.apply {
                    // apply changes the matched service object from the repository list in place,
                    // copying the saved fare index onto it.
                    selectedFareIndex = savedService.selectedFareIndex
                }
            } ?: (rideFares.firstOrNull { it.serviceName == userPreferences.selectedRideServiceName }
                ?: rideFares.firstOrNull())?.also { service ->
                     // Save the default service selection to DataStore
                     viewModelScope.launch {
                        dataStoreRepository.setSelectedRideService(service)
                    }
                }

            // Find selected fare or default to first in the service options
            val selectedFareIndex = if (selectedRideService == null) 0 else {
                // A saved index outside the options is reset to 0; with 3 options and a saved
                // index of 5, the first fare is chosen.
                val index = userPreferences.selectedFareIndex ?: 0
                if (index in 0 until selectedRideService.options.size) index else 0
            }
            val selectedFare = if (selectedRideService == null || selectedRideService.options.isEmpty()) {
                null
            } else {
                // The chosen fare is saved only when preferences hold no fare yet, so an existing
                // saved fare is not overwritten on each emission.
                selectedRideService.options.getOrNull(selectedFareIndex).also { fare ->
                    if (fare != null && userPreferences.selectedFare == null) {
                        viewModelScope.launch {
                            dataStoreRepository.setSelectedFare(fare)
                        }
                    }
                }
            }

            // Check if current user is owner
            val userId = supabaseRepository.userSession?.user?.id
            // False whenever there is no session user, no fleet or no membership entry for that
            // user.
            val isOwner = fleet?.fleet_membership?.find { it.profile_id == userId }?.role ==
                ApiService.FleetMembershipRole.OWNER

            // True when the user is not yet sharing with the fleet but a fleet is loaded; it then
            // selects the "go online" label for the start button.
            val isFleetSharing = !userPreferences.isSharingWithFleet && fleet != null

            // Update state flows for local access
            this.selectedRideService.value = selectedRideService
            this.selectedFare.value = selectedFare

            updateUiState { state ->
                state.copy(
                    primaryLoadingState = if (loading) LoadingState.LOADING else LoadingState.SUCCESS,
                    topBarTitle = if (selectedRideService?.serviceName?.contains("Fleet", ignoreCase = true) == true && selectedRideService.serviceName != null) {
                        StringWrapper.fromString(selectedRideService.serviceName!!) ?: StringWrapper.fromResource(R.string.ride)
                    } else {
                        StringWrapper.fromResource(R.string.ride)
                    },
                    historyIconButton = IconButtonState(
                        testTag = "history_button",
                        icon = IconWrapper.fromVector(Icons.Default.History),
                        contentDescription = StringWrapper.fromResource(R.string.history),
                        onClick = { onTripHistoryClicked() }
                    ),
                    qrCodeIconButton = IconButtonState(
                        testTag = "qr_code_button",
                        icon = IconWrapper.fromVector(Icons.Default.QrCode),
                        contentDescription = StringWrapper.fromResource(R.string.qr_code),
                        enabled = location != null && selectedFare != null,
                        onClick = { onQRCodeClicked() }
                    ),
                    rideServiceTabRow = if (rideFares.size > 1) {
                        // A tab row appears only for two or more services, and switches to a
                        // scrollable row at four or more.
                        TabRowState(
                            testTag = "ride_service_tab_row",
                            tabs = rideFares.map { service ->
                                val serviceName = service.serviceName ?: ""
                                TabState(
                                    testTag = "tab_${serviceName.replace(" ", "_").replace("-", "_").lowercase()}",
                                    text = StringWrapper.fromString(serviceName),
                                    isSelected = selectedRideService == service
                                )
                            },
                            useScrollableTabRow = rideFares.size >= 4,
                            onTabChanged = { tabState ->
                                val selectedService = rideFares.firstOrNull { service ->
                                    service.serviceName?.replace(" ", "_")?.replace("-", "_")?.lowercase() == tabState.testTag.removePrefix("tab_")
                                }
                                if (selectedService != null) {
                                    // Selecting a tab only saves the choice; the combine then
                                    // re-emits with the new service selected.
                                    onNewRideServiceSelected(selectedService)
                                }
                            }
                        )
                    } else {
                        null
                    },
                    faresForRideService = createFareListItems(selectedRideService, selectedFare, isOwner),
                    createCustomFareFab = if (selectedRideService?.isCustom == true ||
                        (selectedRideService?.serviceName?.contains("Fleet", ignoreCase = true) == true && isOwner)
                    ) {
                        // Shown for custom services, and for services whose name contains "Fleet"
                        // when the current user owns the fleet.
                        FabState(
                            testTag = "create_custom_fare_fab",
                            icon = Icons.Default.Add,
                            contentDescription = StringWrapper.fromResource(R.string.add_custom_fare),
                            onClickWithContext = ::onCreateCustomFareClicked
                        )
                    } else {
                        null
                    },
                    startMeterButton = ButtonState(
                        testTag = "start_meter_button",
                        text = if (isFleetSharing && isPremiumFleetEnabled) {
                            // Uses the "go online" text only when the user could start fleet
                            // sharing and premium fleet is enabled.
                            StringWrapper.fromResource(R.string.go_online_and_start_taxi_meter)
                        } else {
                            StringWrapper.fromResource(R.string.start_taxi_meter)
                        },
                        isEnabled = selectedFare != null,
                        onClick = { onStartRideButtonClicked() },
                        style = MeterButtonStyle.Primary
                    ),
                    estimateAndPlanTripButton = ButtonState(
                        testTag = "estimate_and_plan_trip_button",
                        text = StringWrapper.fromResource(R.string.estimate_and_plan_trip),
                        isEnabled = selectedFare != null,
                        onClick = { onEstimateAndPlanTripClicked() },
                        style = MeterButtonStyle.Secondary
                    ),
                    rideUsageText = if (!isMeterProEnabled) {
                        // Shown only without Meter Pro; a null usage response leaves the text
                        // null.
                        usage?.let { response ->
                            StringWrapper.fromResource(R.string.rides_used_this_month_counter, response.rides_used, response.ride_limit)
                        }
                    } else {
                        null
                    },
                    isBannerAdVisible = !disableAds,
                )
            }
        }.launchIn(viewModelScope)
    }

    /**
     * Adds nothing beyond the base behaviour.
     */
    override suspend fun screenPausedAction() {
        super.screenPausedAction()
    }

    /**
     * Shows loading, clears the error flag, then on IO fetches fare info, refreshes fares and,
     * when logged in, refreshes the fleet.
     */
    private fun fetchFareInfo(location: Location) {
        isLoading.value = true
        updateUiState { it.copy(primaryLoadingState = LoadingState.LOADING) }
        wasFetchFareError.value = false
        viewModelScope.launch(ApiService.coroutineExceptionHandler + Dispatchers.IO) {
            try {
                val fareInfo = startRideRepository.fetchFareInfo(location)

                fareRepository.getFares()

                // An unsuccessful response sets the error flag and shows a toast, but the fleet
                // refresh below still runs for logged-in users.
                if (!fareInfo.isSuccessful) {
                    wasFetchFareError.value = true
                    sendNetworkErrorToast()
                }

                if (!supabaseRepository.isLoggedIn()) {
                    // Returning from inside try still runs the finally block, so the loading state
                    // is cleared on this path as well.
                    return@launch
                }

                fleetRepository.fetchFleet()
            } finally {
                // Runs on success, early return or exception, so the screen never stays stuck in
                // loading after a fetch ends.
                isLoading.value = false
                updateUiState { state -> state.copy(primaryLoadingState = LoadingState.SUCCESS) }
            }
        }
    }

    override fun onLocationUpdated(location: Location) {
        // Stored before any checks, so the QR button and the start-ride effect get the newest fix
        // even when no fetch follows.
        lastLocationFlow.value = location
        viewModelScope.launch {
            if (wasFetchFareError.value) return@launch

            // Check if we have any ride services available
            val rideServices = startRideRepository.rideServices.first()
            // A fetch is needed when no services are cached or the repository reports the fare
            // info as stale.
            if (rideServices.isEmpty() || startRideRepository.isFareInfoStale()) {
                // Skips the call while the state already shows loading, so repeated fixes during a
                // fetch do not start a second one.
                if (currentState.primaryLoadingState != LoadingState.LOADING) {
                    fetchFareInfo(location)
                }
            }
        }
    }

    override suspend fun screenResumedAction(context: Context) {
        super.screenResumedAction(context)

        // Request notification permission in the background on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Requested on IO without waiting; any exception is only logged, so resume continues
            // whether or not the request works.
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    permissionRequestRepository.requestPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                } catch (e: Exception) {
                    // Log the error but do not fail
                    SentryLogger.d("Could not request notification permission: ${e.message}")
                }
            }
        }

        val userId = supabaseRepository.userSession?.user?.id
        // Ride usage is refreshed only when a session user exists; without one the usage text
        // keeps its previous value.
        if (userId != null) {
            viewModelScope.launch(ApiService.coroutineExceptionHandler) {
                rideUsageRepository.fetchRideUsage(userId)
            }
        }

        viewModelScope.launch(ApiService.coroutineExceptionHandler + Dispatchers.IO) {
            val fleet = fleetRepository.fleet.first()
            // The fleet is refreshed only when one is already loaded, so users without a fleet
            // make no fleet request on resume.
            if (fleet != null) {
                fleetRepository.fetchFleet()
            }
        }
    }

    internal fun onTripHistoryClicked() {
        navigateToRoute(HistoryListScreenRoute)
    }

    /**
     * checkNotNull throws when either value is null; the button that calls this is enabled only
     * when both are set.
     */
    internal fun onQRCodeClicked() {
        updateUiState { state ->
            state.copy(
                qrCodeDialogLocation = checkNotNull(lastLocationFlow.value),
                qrCodeDialogFare = checkNotNull(selectedFare.value)
            )
        }
    }

    fun onQrCodeDialogDismiss() {
        updateUiState { state ->
            state.copy(
                qrCodeDialogFare = null,
                qrCodeDialogLocation = null
            )
        }
    }

    /**
     * Saves the service, and its selected fare when it has one; the combine applies the change on
     * its next emission.
     */
    private fun onNewRideServiceSelected(rideService: RideService) {
        viewModelScope.launch {
            dataStoreRepository.setSelectedRideService(rideService)
            rideService.selectedFare?.let { dataStoreRepository.setSelectedFare(it) }
        }
    }

    /**
     * Gives an empty list with no service, a single hint item for a custom service with no fares,
     * and otherwise one item per fare.
     */
    private fun createFareListItems(
        rideService: RideService?,
        selectedFare: Fare?,
        isOwner: Boolean
    ): List<ListItemState> {
        return if (rideService == null) {
            emptyList()
        } else if (rideService.isCustom == true && rideService.options.isEmpty()) {
            listOf(
                ListItemState(
                    testTag = "empty_custom_fares_item",
                    headlineText = StringWrapper.fromResource(R.string.no_custom_fares_start_ride_message)
                )
            )
        } else {
            rideService.options.mapIndexed { index, fare ->
                val trailingIcons = buildList {
                    // The check icon marks the fare equal to the currently selected one.
                    if (selectedFare == fare) {
                        add(IconButtonState(
                            testTag = "fare_selected_icon_$index",
                            icon = IconWrapper.fromVector(Icons.Default.Check),
                            contentDescription = StringWrapper.fromResource(R.string.selected)
                        ))
                    }

                    // Edit appears only on custom services, and for a fleet fare only when the
                    // user owns the fleet.
                    if (rideService.isCustom == true && (!fare.isFromFleet || isOwner)) {
                        add(IconButtonState(
                            testTag = "fare_edit_icon_$index",
                            icon = IconWrapper.fromVector(Icons.Default.Edit),
                            contentDescription = StringWrapper.fromResource(R.string.edit),
                            onClick = { navigateToRoute(EditCustomFareScreenRoute(fare)) }
                        ))
                    }

                    // The details icon is always added and does the same thing as a long press.
                    add(IconButtonState(
                        testTag = "fare_details_icon_$index",
                        icon = IconWrapper.fromVector(Icons.Default.Info),
                        contentDescription = StringWrapper.fromResource(R.string.details),
                        onClick = {
                            onFareLongPressed(fare)
                        }
                    ))
                }

                ListItemState(
                    testTag = "fare_item_$index",
                    headlineText = StringWrapper.fromString(fare.displayName ?: ""),
                    trailingContent = if (trailingIcons.isNotEmpty()) {
                        ListItemTrailingContent.IconButtons(trailingIcons)
                    } else null,
                    onClick = {
                        onFareClicked(fare)
                    },
                    onLongClick = {
                        onFareLongPressed(fare)
                    }
                )
            }
        }
    }

    /**
     * indexOf relies on equality; a fare that is not found stores -1, which the range check in the
     * combine turns into index 0.
     */
    private fun onFareClicked(fare: Fare) {
        viewModelScope.launch {
            val rideService = checkNotNull(selectedRideService.value)
            val fareIndex = rideService.options.indexOf(fare)
            dataStoreRepository.setSelectedFareIndex(fareIndex)
            dataStoreRepository.setSelectedFare(fare)
        }
    }

    private fun onFareLongPressed(fare: Fare) {
        updateUiState { currentState -> currentState.copy(fareDetailsDialogFare = fare) }
    }

    fun onFareDetailsDialogDismiss() {
        updateUiState { currentState -> currentState.copy(fareDetailsDialogFare = null) }
    }

    /**
     * Builds a blank fare using the unit system from preferences and opens the editor for it.
     */
    internal fun onCreateCustomFareClicked(context: Context) {
        viewModelScope.launch {
            val userPreferences = dataStoreRepository.userPreferencesFlow.first()
            val newFare = Fare.createNewFare(context, userPreferences.isMetricSystem)
            navigateToRoute(EditCustomFareScreenRoute(newFare))
        }
    }

    fun onStartRideButtonClicked() {
        // Tracked before any checks, so the event counts taps even when permissions or the ride
        // limit then stop the start.
        analyticsRepository.track("start_ride_button_clicked")

        viewModelScope.launch(Dispatchers.IO) {
            // Instrumentation test runs skip the permission flow and start directly.
            if (Utils.isRunningInstrumentationTests()) {
                proceedWithStartRide()
                return@launch
            }

            // Only checks permissions here; if one is missing, the welcome sheet is shown instead
            // of asking the system.
            val permissionsGranted = handlePermissionFlow(isRequestingPermissions = false) {
                updateUiState { state -> state.copy(isWelcomeToMeterSheetVisible = true) }
            }

            if (permissionsGranted) {
                proceedWithStartRide()
            }
        }
    }

    internal fun onEstimateAndPlanTripClicked() {
            if (selectedFare.value != null) {
                // Launch the riding screen in "estimate mode"
                navigateToRoute(RidingFragmentRoute(
                    dispatch = null,
                    location = null,
                    ridingMode = RidingMode.ESTIMATE,
                    useRidingScreenV2 = true
                ))
            }
    }

    fun onWelcomeSheetDismissed() {
        updateUiState { it.copy(isWelcomeToMeterSheetVisible = false) }
    }

    /**
     * Continuing from the welcome sheet is the path that actually requests the permissions.
     */
    fun onWelcomeSheetContinue() {
        updateUiState { it.copy(isWelcomeToMeterSheetVisible = false) }
        startPermissionRequestFlow()
    }

    private fun startPermissionRequestFlow() {
        viewModelScope.launch(Dispatchers.IO) {
            val permissionsGranted = handlePermissionFlow(isRequestingPermissions = true)

            if (permissionsGranted) {
                proceedWithStartRide()
            }
        }
    }

    /**
     * Goes through the required permissions in order and stops at the first one not granted,
     * clearing pending requests and calling onPermissionFailure before returning false. An empty
     * permission list returns true.
     */
    private suspend fun handlePermissionFlow(isRequestingPermissions: Boolean, onPermissionFailure: () -> Unit = {}): Boolean {
        // Clear any pending permission requests
        permissionRequestRepository.clearPendingPermissionRequests()

        PermissionUtils.getRequiredPermissions().forEach { permission ->
            val result = if (isRequestingPermissions) {
                permissionRequestRepository.requestPermission(permission)
            } else {
                permissionRequestRepository.checkPermission(permission)
            }

            if (result != PermissionResultState.GRANTED) {
                permissionRequestRepository.clearPendingPermissionRequests()
                onPermissionFailure()
                return false
            }
        }
        return true
    }

    private suspend fun proceedWithStartRide() {
        val isMeterProEnabled = subscriptionRepository.isMeterProEnabled.first()
        val currentUsage = rideUsageRepository.rideUsage.first()
        // A usage of 10 rides against a limit of 10 shows the subscription dialog and stops;
        // without Meter Pro but with null usage the start continues.
        if (!isMeterProEnabled && currentUsage != null && currentUsage.rides_used >= currentUsage.ride_limit) {
            updateUiState {
                it.copy(
                    generalAlertDialog = GeneralAlertDialog(
                        titleRes = R.string.subscription_required,
                        messageRes = R.string.ride_limit_reached,
                        isLoadingSpinnerVisible = false,
                        isDismissButtonVisible = true,
                        isConfirmButtonVisible = true,
                        confirmButtonStringRes = R.string.ok,
                        onConfirmButtonTapped = {
                            updateUiState { it.copy(generalAlertDialog = null) }
                            navigateToRoute(ManageSubscriptionScreenRoute)
                        },
                        dismissButtonStringRes = R.string.cancel,
                        onDismissButtonTapped = {
                            updateUiState { it.copy(generalAlertDialog = null) }
                        },
                        onDismissRequest = {
                            updateUiState { it.copy(generalAlertDialog = null) }
                        },
                        testTag = "start_ride_subscription_required_dialog"
                    )
                )
            }
            return
        }
        val userPreferences = dataStoreRepository.userPreferencesFlow.first()
        // A user not yet sharing who has a loaded fleet is switched to sharing, and the online
        // click is recorded, before the ride starts.
        if (!userPreferences.isSharingWithFleet) {
            val fetchedFleet = if (fleetRepository.fleet.first() != null) {
                true
            } else {
                false
            }

            if (fetchedFleet) {
                dataStoreRepository.setIsSharingWithFleet(true)
                RealtimeConnectionFunnel.onlineClicked()
            }
        }

        // Throws if the combine never chose a service.
        val rideService = checkNotNull(selectedRideService.value)
        val initialFareIndex = selectedFare.value?.let {
            // A selected fare that is missing from the options gives -1 from indexOf, which is
            // replaced by 0.
            rideService.options.indexOf(it).let { if (it < 0) 0 else it }
        } ?: 0

        // copy hands the ride screen a separate RideService instead of the one held in the
        // repository list.
        val updatedRideService = rideService.copy(selectedFareIndex = initialFareIndex)

        // A service with no fares shows a toast naming it and tracks the event instead of
        // starting.
        if (updatedRideService.options.isEmpty()) {
            val noFaresMsg = StringWrapper.fromResource(
                R.string.no_fares_available_for,
                updatedRideService.serviceName ?: "Unknown Service"
            )
            sendViewEffect(BaseViewEffect.ShowToast(noFaresMsg))
            analyticsRepository.track("no_fares_available")
            return
        }

        // May still be null when no fix has arrived; it is passed on as it is.
        val location = lastLocationFlow.value

        sendViewEffect(StartRideViewEffects.StartRideService(location, updatedRideService))
    }

    fun onStartRideServiceRequested() {
        // Clears the shared riding state so the new ride starts fresh.
        RidingRepository.instance.resetRepository()
    }

    fun onNoFaresAvailableTracked() {
        analyticsRepository.track("no_fares_available")
    }

    fun onFleetServiceStarted() {
        analyticsRepository.track("fleet_service_started_start_ride")
    }

    fun onScreenActive() {
        // Asks the screen to check the device location settings.
        sendViewEffect(StartRideViewEffects.RequestLocationSettings)
    }

    /**
     * Builds the view model from the repository singletons.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return StartRideViewModel(
                    StartRideRepository.getInstance(),
                    FleetRepository.getInstance(),
                    FareRepository.getInstance(),
                    SupabaseRealtimeRepository.getInstance(),
                    RideUsageRepository.getInstance()) as T
        }
    }
}
