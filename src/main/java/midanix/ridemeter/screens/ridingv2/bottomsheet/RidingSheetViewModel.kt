/*
 * Drives the riding screen's bottom sheet by merging repository flows with local flows (ride
 * duration and distance, the stops-dialog flag and measured heights) into RidingSheetUiState. It
 * also turns user actions into repository writes, analytics events, toasts and view effects. The
 * two combine pipelines only start in initialize, so the UI state stays at its defaults until a
 * subclass calls it. New stops come from the add-stop dialog through a saved place, a place from
 * autocomplete or the last known location. addStop and addStopWithoutSaving then reject a stop
 * whose id matches the current last stop. Subclasses supply durationMs and distanceMeters and
 * override canEditStops and canToggleStartFromCurrentLocation.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet

import android.location.Location
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewModelScope
import com.google.android.libraries.places.api.model.Place
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.distance.DistanceValue
import midanix.ridemeter.common.time.TimeValue
import midanix.ridemeter.models.NavigationApp
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.repository.PlaceHistoryItemRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.helper.combine
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.optionitem.OptionItemType
import midanix.ridemeter.screens.base.uistate.component.stopslist.StopsListState
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonColorScheme
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState
import midanix.ridemeter.screens.riding.RidingOptionDialog
import midanix.ridemeter.screens.ridingv2.NavigationManager
import midanix.ridemeter.screens.ridingv2.RidingRepositoryV2

/**
 * Abstract base whose shared state lives in the repositories' flows plus the private flows below;
 * subclasses decide editing rights and feed the ride counters.
 */
abstract class RidingSheetViewModel(
    protected val ridingRepository: RidingRepositoryV2,
    protected val placeHistoryItemRepository: PlaceHistoryItemRepository,
    subscriptionRepository: SubscriptionRepository,
) : BaseViewModel<RidingSheetUiState>(
    initialState = RidingSheetUiState(),
    subscriptionRepository = subscriptionRepository,
) {

    /**
     * Nothing in this class writes these; they start at 0 and are formatted into formattedTime and
     * formattedDistance every time the main pipeline recomputes.
     */
    protected val durationMs = MutableStateFlow(0L)
    protected val distanceMeters = MutableStateFlow(0f)

    /**
     * When true, every recompute builds a fresh StopsDialog from the latest stops; it is set by
     * onStopCircleClicked and cleared by hideStopsDialog and onStopClicked.
     */
    private val isStopsDialogOpen = MutableStateFlow(false)
    /**
     * Heights in dp reported by the UI; both stay 0, and so does the peek height, until the first
     * report arrives.
     */
    private val headerHeight = MutableStateFlow(0)
    private val bottomSheetHeight = MutableStateFlow(0)

    /**
     * Each call launches another pair of collectors in viewModelScope, and they run until the
     * scope is cancelled.
     */
    open fun initialize() {
        combineFlowsAndSetBottomSheetPeekHeight()
        combineFlowsAndUpdateUiState()
    }

    /**
     * Uses the ten-argument combine helper from screens.base.helper; an emission from any source
     * rebuilds the whole derived part of the state from the latest value of every source.
     */
    private fun combineFlowsAndUpdateUiState() {
        combine(
            ridingRepository.isNavigationActive,
            ridingRepository.navigationStops,
            ridingRepository.currentStopIndex,
            ridingRepository.cameraMode,
            subscriptionRepository.shouldDisableAdsFlow,
            durationMs,
            distanceMeters,
            dataStoreRepository.userPreferencesFlow,
            ridingRepository.startFromCurrentLocation,
            isStopsDialogOpen,
        ) { isNavigationActive, navigationStops, currentStopIndex, cameraMode, shouldDisableAds, duration, distance, userPreferences, startFromCurrentLocation, isStopsDialogOpen ->
            updateUiState { state ->
                val showHideBottomSheetButton = !shouldDisableAds

                // Empty and editable gives null, empty and not editable gives 0, and three stops
                // give 3.
                val stopCount = when {
                    navigationStops.isEmpty() && canEditStops() -> null
                    navigationStops.isEmpty() && !canEditStops() -> 0
                    else -> navigationStops.size
                }

                // Chooses the label by count: 0 gives add_stop when editable, otherwise stops; 1
                // gives stop; 2 or more give stops.
                val stopCountContentDescription = when (navigationStops.size) {
                    0 -> if (canEditStops()) StringWrapper.fromResource(R.string.add_stop) else StringWrapper.fromResource(R.string.stops)
                    1 -> StringWrapper.fromResource(R.string.stop)
                    else -> StringWrapper.fromResource(R.string.stops)
                }

                // Splits the route into parts: [A,B,C,D] gives origin A, waypoints [B,C] and
                // destination D. A single stop [A] gives no origin, no waypoints and destination
                // A, because origin needs more than one stop.
                val stopsDialog = if (isStopsDialogOpen) {
                    StopsDialog(
                        listState = StopsListState(
                            testTag = "stops_list",
                            origin = if (navigationStops.size > 1) navigationStops.first() else null,
                            waypoints = navigationStops.drop(1).dropLast(1),
                            destination = navigationStops.lastOrNull(),
                            currentStop = currentStopIndex,
                            canEditStops = canEditStops(),
                            onStopClicked = ::onStopClicked,
                            onStopLongPress = ::onStopLongPress,
                            onRemoveStop = ::onRemoveStop,
                            onAddStopClicked = ::onAddStopClicked,
                            startFromCurrentLocation = startFromCurrentLocation,
                            onStartFromCurrentLocationToggled = if (canToggleStartFromCurrentLocation()) {
                                { enabled -> onStartFromCurrentLocationToggled(enabled) }
                            } else {
                                // A null handler is passed when toggling is not allowed, so the
                                // list receives no toggle callback.
                                null
                            },
                        ),
                        onClose = ::hideStopsDialog,
                    )
                } else {
                    null
                }

                // getCurrentStop reads the repository values directly rather than the combined
                // parameters; a missing address shows as an empty title.
                val nextStop = getCurrentStop()?.let {
                    TextButtonState(
                        testTag = "next_stop_button",
                        text = StringWrapper.fromString(it.formattedAddress ?: ""),
                        subtitle = StringWrapper.fromResource(R.string.next_stop),
                        textStyle = { MaterialTheme.typography.titleLarge },
                        colorScheme = TextButtonColorScheme.DEFAULT,
                        onClick = { onStopClicked(it) },
                        onLongClick = { onStopLongPress(it) },
                        fontWeight = FontWeight.Bold,
                    )
                }

                // The camera is forced to FOLLOWING while the route is empty, and the repository
                // mode is kept otherwise. addStopDialog is copied through so a recompute does not
                // close an open add-stop dialog. Distance is metric only when the selected fare
                // says so, and is imperial when no fare is selected.
                state.copy(
                    isBannerAdVisible = showHideBottomSheetButton,
                    stopCircleNumber = stopCount,
                    stopCircleLabel = stopCountContentDescription,
                    addStopDialog = state.addStopDialog,
                    stopsDialog = stopsDialog,
                    nextStopTextButton = nextStop,
                    isNavigationActive = isNavigationActive,
                    cameraMode = if (navigationStops.isEmpty()) CameraMode.FOLLOWING else cameraMode,
                    endNavigationTextButton = if (isNavigationActive) TextButtonState(
                        testTag = "end_navigation_button",
                        text = StringWrapper.fromResource(R.string.end_navigation),
                        textStyle = { MaterialTheme.typography.titleLarge },
                        colorScheme = TextButtonColorScheme.DESTRUCTIVE,
                        onClick = ::onNavigationEndClicked,
                        fontWeight = FontWeight.Bold,
                    ) else null,
                    formattedTime = TimeValue(duration).format(),
                    formattedDistance = DistanceValue(distance, userPreferences.selectedFare?.metric ?: false).format(),
                )
            }
        }.launchIn(viewModelScope)
    }

    /**
     * Each new height re-triggers the peek-height pipeline.
     */
    fun onBottomSheetHeightChanged(heightDp: Int) {
        bottomSheetHeight.value = heightDp
    }

    fun onHeaderHeightChanged(heightDp: Int) {
        headerHeight.value = heightDp
    }

    /**
     * Kept separate from the main pipeline, so height changes only touch bottomSheetPeekHeight.
     */
    private fun combineFlowsAndSetBottomSheetPeekHeight() {
        combine(
            ridingRepository.isNavigationActive,
            headerHeight,
            bottomSheetHeight,
        ) { isNavigationActive, headerHeight, bottomSheetHeight ->
            // While navigating the sheet collapses to its header, otherwise to the full sheet height.
            val peekHeight = if (isNavigationActive) headerHeight else bottomSheetHeight

            updateUiState {
                it.copy(bottomSheetPeekHeight = peekHeight)
            }
        }.launchIn(viewModelScope)
    }

    /**
     * Only flips the flag; the main pipeline then builds the dialog contents.
     */
    fun onStopCircleClicked() {
        isStopsDialogOpen.value = true
    }

    private fun hideStopsDialog() {
        isStopsDialogOpen.value = false
    }

    /**
     * A non-null override replaces canEditStops for this call. The stops dialog is closed before
     * the saved places are loaded. In the resulting dialog, the saved-place and current-location
     * actions close it after acting, while the search action leaves it open.
     */
    open fun onAddStopClicked(canEditStopsOverride: Boolean? = null) {
        if (canEditStopsOverride ?: canEditStops()) {
            hideStopsDialog()
            viewModelScope.launch {
                // first() takes a single snapshot of saved places, so places saved while the
                // dialog is open do not appear in it.
                val savedStops = placeHistoryItemRepository.getAllItems().first()
                updateUiState {
                    it.copy(
                        addStopDialog = AddStopsDialog(
                            savedPlaces = savedStops,
                            onDismiss = ::dismissStopDialog,
                            onSavedPlaceClicked = { placeHistoryItem ->
                                onPlaceHistoryItemClicked(placeHistoryItem)
                                dismissStopDialog()
                            },
                            onSearchNewPlaceClicked = ::onSearchNewPlaceClicked,
                            onAddCurrentLocationClicked = {
                                onAddCurrentLocationClicked()
                                dismissStopDialog()
                            },
                        ),
                    )
                }
            }
        }
    }

    /**
     * Routes through addStop, so the chosen place is also written to the place history.
     */
    open fun onPlaceHistoryItemClicked(placeHistoryItem: PlaceHistoryItem) {
        addStop(placeHistoryItem)
    }

    /**
     * Tracks the tap, then asks the UI through a view effect to open Places autocomplete.
     */
    open fun onSearchNewPlaceClicked() {
        analyticsRepository.track("riding_screen_v2_add_stop_clicked")
        sendViewEffect(BaseViewEffect.LaunchPlacesAutocomplete())
    }

    /**
     * Builds a history item from the returned Place, using 0.0 coordinates when the place has no
     * location. The tag is not read. The item then takes the same path as a tapped saved place, so
     * it is stored in history too.
     */
    open fun onPlacesAutocompleteResult(place: Place, tag: String?) {
        val placeHistoryItem = PlaceHistoryItem(
            id = place.id ?: "",
            name = place.displayName,
            placeID = place.id,
            coordinate = ApiService.LatLng(
                place.location?.latitude ?: 0.0,
                place.location?.longitude ?: 0.0,
            ),
            formattedAddress = place.formattedAddress,
        )

        onPlaceHistoryItemClicked(placeHistoryItem)
    }

    /**
     * The location comes back through the callback carried in the view effect, which forwards it
     * to onLastLocationRetrieved.
     */
    open fun onAddCurrentLocationClicked() {
        analyticsRepository.track("riding_screen_v2_add_current_location_clicked")
        sendViewEffect(
            BaseViewEffect.RequestLastKnownLocation { location ->
                onLastLocationRetrieved(location)
            },
        )
    }

    /**
     * A null location is dropped without feedback. The timestamped id makes every current-location
     * stop distinct, so it never trips the same-as-last-stop check. addStopWithoutSaving keeps it
     * out of the history.
     */
    open fun onLastLocationRetrieved(location: Location?) {
        if (location != null) {
            val placeHistoryItem = PlaceHistoryItem(
                id = "current_location_${System.currentTimeMillis()}",
                name = "Current Location",
                placeID = null,
                coordinate = ApiService.LatLng(location.latitude, location.longitude),
                formattedAddress = "Current Location",
            )
            addStopWithoutSaving(placeHistoryItem)
        }
    }

    private fun dismissStopDialog() {
        updateUiState { it.copy(addStopDialog = null) }
    }

    /**
     * Compares against the last stop of a one-time snapshot of the route. With [A,B], adding B is
     * refused with a toast, while adding A gives [A,B,A]. An accepted stop is added to the route
     * first, then inserted into history and stamped as last used.
     */
    private fun addStop(placeHistoryItem: PlaceHistoryItem) {
        viewModelScope.launch {
            val lastStop = ridingRepository.navigationStops.first().lastOrNull()
            if (lastStop?.id == placeHistoryItem.id) {
                sendToast(R.string.cannot_add_same_stop_consecutively)
                return@launch
            }
            ridingRepository.addNavigationStop(placeHistoryItem)
            placeHistoryItemRepository.insertItem(placeHistoryItem)
            placeHistoryItemRepository.updateLastUsedAt(placeHistoryItem.id)
        }
    }

    /**
     * Same consecutive-duplicate rule as addStop, but it only changes the route and writes nothing
     * to the history.
     */
    private fun addStopWithoutSaving(placeHistoryItem: PlaceHistoryItem) {
        viewModelScope.launch {
            val lastStop = ridingRepository.navigationStops.first().lastOrNull()
            if (lastStop?.id == placeHistoryItem.id) {
                sendToast(R.string.cannot_add_same_stop_consecutively)
                return@launch
            }
            ridingRepository.addNavigationStop(placeHistoryItem)
        }
    }

    /**
     * Closes the stops dialog and opens the NAVIGATE option dialog, like onStartNavigationClicked
     * but without the executeIfMeterProEnabled call.
     */
    open fun onStopClicked(place: PlaceHistoryItem) {
        analyticsRepository.track("riding_navigate_to_stop_clicked")
        isStopsDialogOpen.value = false
        updateUiState { it.copy(ridingOptionDialog = RidingOptionDialog.NAVIGATE) }
    }

    /**
     * Copies only when an address is present and not blank; otherwise a long press only records
     * the analytics event.
     */
    open fun onStopLongPress(place: PlaceHistoryItem) {
        analyticsRepository.track("riding_stop_long_pressed")
        place.formattedAddress?.let { address ->
            if (address.isNotBlank()) {
                sendViewEffect(RidingSheetViewEffect.CopyAddress(address))
            }
        }
    }

    /**
     * Uses the same override rule as onAddStopClicked. The stops dialog is closed at once, while
     * the removal and the toast naming the stop happen in a coroutine.
     */
    open fun onRemoveStop(place: PlaceHistoryItem, canEditStopsOverride: Boolean? = null) {
        if (canEditStopsOverride ?: canEditStops()) {
            hideStopsDialog()
            analyticsRepository.track("riding_remove_stop_clicked")
            viewModelScope.launch {
                ridingRepository.removeNavigationStop(place)
                sendToast("Stop Removed: ${place.name}")
            }
        }
    }

    /**
     * Protected, so subclasses call it with an override to bypass
     * canToggleStartFromCurrentLocation, which is true by default.
     */
    protected fun onStartFromCurrentLocationToggled(
        enabled: Boolean,
        canToggleStartFromCurrentLocationOverride: Boolean? = null,
    ) {
        if (canToggleStartFromCurrentLocationOverride ?: canToggleStartFromCurrentLocation()) {
            analyticsRepository.track("riding_start_from_current_location_toggled")
            ridingRepository.setStartFromCurrentLocation(enabled)
        }
    }

    /**
     * Empty hooks that subclasses override to react to option items.
     */
    open fun onOptionItemClicked(optionType: OptionItemType) {
    }

    open fun onOptionItemLongPressed(optionType: OptionItemType) {
    }

    /**
     * The NAVIGATE option dialog is opened only inside the block given to executeIfMeterProEnabled
     * under the navigation_paywall placement.
     */
    open fun onStartNavigationClicked() {
        executeIfMeterProEnabled(
            placement = "navigation_paywall",
        ) {
            updateUiState { it.copy(ridingOptionDialog = RidingOptionDialog.NAVIGATE) }
        }
    }

    /**
     * The stops are read synchronously from the repository value. METER sets navigation active,
     * which through both pipelines switches the peek height to the header and shows the end
     * button. Google Maps and Waze each receive the full stop list, and the option dialog is
     * dismissed in every case.
     */
    fun onNavigationOptionConfirmed(navigationApp: NavigationApp) {
        analyticsRepository.track("riding_navigation_option_confirmed")
        val navigationStops = ridingRepository.navigationStops.value
        when (navigationApp) {
            NavigationApp.METER -> ridingRepository.setIsNavigationActive(true)
            NavigationApp.GOOGLE_MAPS -> sendViewEffect(
                RidingSheetViewEffect.OpenGoogleMapsNavigation(navigationStops),
            )

            NavigationApp.WAZE -> sendViewEffect(
                RidingSheetViewEffect.OpenWazeNavigation(navigationStops),
            )
        }
        dismissRidingOptionDialog()
    }

    /**
     * Clears the repository flag, which hides the end button and restores the full peek height,
     * then stops the shared NavigationManager instance.
     */
    fun onNavigationEndClicked() {
        ridingRepository.setIsNavigationActive(false)
        NavigationManager.getInstance().stopNavigation()
    }

    fun onNavCameraModeToggleClicked() {
        toggleNavCameraMode()
    }

    /**
     * Flips between the two modes based on the repository's current value; while the route is
     * empty the UI still shows FOLLOWING regardless.
     */
    private fun toggleNavCameraMode() {
        analyticsRepository.track("riding_camera_mode_toggle_clicked")
        ridingRepository.setCameraMode(
            when (ridingRepository.cameraMode.value) {
                CameraMode.OVERVIEW -> CameraMode.FOLLOWING
                CameraMode.FOLLOWING -> CameraMode.OVERVIEW
            },
        )
    }

    fun onNavigationSettingsClicked() {
        updateUiState { it.copy(ridingOptionDialog = RidingOptionDialog.NAVIGATION_SETTINGS) }
    }

    /**
     * NONE hides whichever option dialog is showing.
     */
    fun dismissRidingOptionDialog() {
        updateUiState { it.copy(ridingOptionDialog = RidingOptionDialog.NONE) }
    }

    /**
     * Returns null when the index is null, negative or past the end: with 3 stops, index 3 gives
     * null and index 2 gives the last stop.
     */
    private fun getCurrentStop(): PlaceHistoryItem? {
        val stops = ridingRepository.navigationStops.value
        val currentIndex = ridingRepository.currentStopIndex.value
        return if (currentIndex != null && currentIndex >= 0 && currentIndex < stops.size) {
            stops[currentIndex]
        } else {
            null
        }
    }

    /**
     * By default editing is off and toggling is on; canEditStops decides the stop count, labels,
     * list editing, and whether add and remove run without an override.
     */
    open fun canEditStops(): Boolean = false
    open fun canToggleStartFromCurrentLocation(): Boolean = true
}
