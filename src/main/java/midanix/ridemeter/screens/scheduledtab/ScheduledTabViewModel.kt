/*
 * Runs the scheduled-rides screen: three tabs, keyed 0 (unclaimed), 1 (upcoming) and 2 (recent),
 * each keep a title, a ride list, a page cursor, a has-more flag and a loaded flag in
 * ScheduledTabUiState. A combined fleet and premium-fleet flow decides between tabs and upsell and
 * wipes tab data when access is missing. Rides arrive from fetchScheduledRidesPage with per-tab
 * params from createPaginationParamsForTab, are filtered for tab 0, mapped to UI models and merged
 * into state. Tabs load on first selection, all reload after a ride action or refresh, and tab 0
 * reloads on resume or on the next switch to it.
 */
package midanix.ridemeter.screens.scheduledtab

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch
import midanix.ridemeter.CreateScheduledRideScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.RidingFragmentRoute
import midanix.ridemeter.common.util.FleetUrlUtil
import midanix.ridemeter.models.RideStatus
import midanix.ridemeter.models.RidingMode
import midanix.ridemeter.models.ScheduledRide
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.ScheduledRideRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.ridingv2.ScheduledRidingRepository

/**
 * subscriptionRepository is a plain constructor parameter here, so the methods below reach it
 * through the member inherited from BaseViewModel, which receives it in the constructor call.
 */
class ScheduledTabViewModel(
    private val scheduledRideRepository: ScheduledRideRepository,
    private val fleetRepository: FleetRepository,
    private val profileRepository: ProfileRepository,
    subscriptionRepository: SubscriptionRepository,
) : BaseViewModel<ScheduledTabUiState>(ScheduledTabUiState(), subscriptionRepository = subscriptionRepository) {
    /**
     * Set once the initial fetch has passed its premium and fleet checks, has failed with an
     * exception, or any tab of a full refresh has loaded; until then screenResumedAction skips the
     * unclaimed-tab refresh.
     */
    private var hasCompletedInitialFetch = false
    /**
     * Set on resume when another tab is showing, so the next switch to tab 0 reloads it; cleared
     * when that reload starts or when the screen pauses.
     */
    private var shouldRefreshUnclaimedOnNavigation = false

    override val testTag: String = "scheduled_tab"

    /**
     * Ignores modelClass and always builds a ScheduledTabViewModel from the repository singletons,
     * so the unchecked cast holds only when this factory is asked for that class.
     */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ScheduledTabViewModel(
            ScheduledRideRepository.getInstance(),
            FleetRepository.getInstance(),
            ProfileRepository.getInstance(),
            SubscriptionRepository.getInstance(),
        ) as T
    }

    init {
        setupReactiveUpdates()

        // Launch initial fetch in background after reactive updates are set up
        viewModelScope.launch {
            fetchInitialScheduledRides()
        }
    }

    /**
     * Re-evaluated whenever either the fleet or the premium-fleet flag emits. Premium with a fleet
     * id shows the tabs but loads nothing; any other combination clears all tab data back to
     * defaultTabsData and selects tab 0. Example: premium off with a fleet id gives
     * showFleetUpsell = true and hasFleet = true; premium on without a fleet gives both false.
     */
    private fun setupReactiveUpdates() {
        combine(fleetRepository.fleet, subscriptionRepository.isPremiumFleetEnabled) { fleet, isPremiumFleetEnabled ->
            if (isPremiumFleetEnabled && (fleet?.fleet_id != null)) {
                // Fleet state exists, but loading not started - will be launched in init
                updateUiState { it.copy(showFleetUpsell = false, hasFleet = true) }
            } else {
                updateUiState {
                    it.copy(
                        primaryLoadingState = LoadingState.SUCCESS,
                        tabsData = defaultTabsData,
                        selectedTabIndex = 0,
                        showFleetUpsell = !isPremiumFleetEnabled,
                        hasFleet = fleet?.fleet_id != null
                    )
                }
            }
        }.launchIn(viewModelScope)
    }

    /**
     * Reloads the first page of all three tabs rather than only the visible one.
     */
    override suspend fun refreshAction() {
        refreshScheduledRidesWithPagination()
    }

    /**
     * Loads only the currently selected tab, not all three; leaving early because premium or the
     * fleet id is missing leaves hasCompletedInitialFetch unchanged and shows no toast.
     */
    private suspend fun fetchInitialScheduledRides() {
        try {
            val isPremiumFleetEnabled = subscriptionRepository.isPremiumFleetEnabled.first()
            if (!isPremiumFleetEnabled) return

            val fleet = fleetRepository.fleet.first() ?: return
            val fleetId = fleet.fleet_id ?: return

            // Mark that we've completed the initial fetch
            hasCompletedInitialFetch = true

            // Load data for current selected tab (which should be Unclaimed by default)
            val currentTabIndex = uiState.value.selectedTabIndex
            loadTabDataInBackground(fleetId, currentTabIndex)
        } catch (e: Exception) {
            // Mark as completed even on error so refresh can work
            hasCompletedInitialFetch = true
            sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
        }
    }

    /**
     * Retry re-fetches entitlements and the fleet before loading the selected tab, unlike
     * refreshAction, which reads them as they are.
     */
    override suspend fun retryAction() {
        refreshFleetStateAndScheduledRides()
    }

    /**
     * Fire-and-forget; overlapping requests are dropped inside loadMoreScheduledRides by the
     * isLoadingMore guard.
     */
    fun onLoadMoreRequested(tabIndex: Int) {
        viewModelScope.launch {
            loadMoreScheduledRides(tabIndex)
        }
    }

    private suspend fun loadMoreScheduledRides(tabIndex: Int) {
        try {
            val currentState = uiState.value
            // isLoadingMore is one flag for all tabs, so only one load-more runs at a time across
            // every tab.
            if (currentState.isLoadingMore) return

            // Keys exist only for 0, 1 and 2; any other index makes the !! throw, which the catch
            // below turns into a network-error toast.
            val hasMore = currentState.hasMoreData[tabIndex]!!
            if (!hasMore) return

            updateUiState { it.copy(isLoadingMore = true) }

            val isPremiumFleetEnabled = subscriptionRepository.isPremiumFleetEnabled.first()
            if (!isPremiumFleetEnabled) {
                return
            }

            val fleet = fleetRepository.fleet.first()
            val fleetId = fleet?.fleet_id

            if (fleetId == null) {
                return
            }

            val profile = profileRepository.user.first()
            // Reuses this tab's stored cursor: tabs 0 and 1 send it as afterDate, tab 2 as
            // beforeDate, so each page continues where the last one ended in that tab's sort
            // order.
            val params = createPaginationParamsForTab(tabIndex, currentState.paginationCursors[tabIndex], profile?.id)
            val result = scheduledRideRepository.fetchScheduledRidesPage(fleetId, params)

            result.onSuccess { response ->
                val rides = response.rides.filterRidesForTab(tabIndex).toUiModels()

                updateUiState { state ->
                    val existingRides = state.tabsData[tabIndex]?.second ?: emptyList()
                    // Appends rather than replaces: with 20 rides shown and a page of 20 of which
                    // 5 pass the tab filter, the tab then holds 25, and the server's hasMore and
                    // nextCursor replace the stored ones. The title is kept from the existing
                    // pair, with getTabTitleRes as fallback.
                    state.copy(
                        tabsData = state.tabsData + (tabIndex to ((state.tabsData[tabIndex]?.first ?: getTabTitleRes(tabIndex)) to (existingRides + rides))),
                        isLoadingMore = false,
                        hasMoreData = state.hasMoreData + (tabIndex to response.hasMore),
                        paginationCursors = state.paginationCursors + (tabIndex to response.nextCursor)
                    )
                }
            }.onFailure {
                updateUiState { it.copy(isLoadingMore = false) }
                sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
            }
        } catch (e: Exception) {
            updateUiState { it.copy(isLoadingMore = false) }
            sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
        }
    }

    /**
     * Clears all three tabs before fetching, so the lists stay empty until each page arrives; the
     * tabs are then fetched one after another, not in parallel.
     */
    private suspend fun refreshScheduledRidesWithPagination() {
        try {
            val isPremiumFleetEnabled = subscriptionRepository.isPremiumFleetEnabled.first()
            if (!isPremiumFleetEnabled) {
                return
            }

            val fleet = fleetRepository.fleet.first()
            val fleetId = fleet?.fleet_id

            if (fleetId == null) {
                return
            }

            // Get driver ID for tabs 1 and 2
            val profile = profileRepository.user.first()
            // A null profile id is passed on, so tabs 1 and 2 are built with driverId = null.
            val driverId = profile?.id

            // Reset paginationcursors and hasMoreData for all tabs
            updateUiState { state ->
                state.copy(
                    tabsData = defaultTabsData,
                    hasMoreData = mapOf(0 to false, 1 to false, 2 to false),
                    paginationCursors = mapOf(0 to null, 1 to null, 2 to null),
                    tabsLoaded = mapOf(0 to false, 1 to false, 2 to false) // Reset all tabs to unloaded
                )
            }

            // Load data for all tabs and mark them as loaded
            for (tabIndex in 0..2) {
                val params = createPaginationParamsForTab(tabIndex, null, driverId)
                val result = scheduledRideRepository.fetchScheduledRidesPage(fleetId, params)

                // A failed page is skipped without a toast: that tab keeps its empty default list
                // and tabsLoaded stays false, so selecting it later lets loadTabIfNeeded fetch it
                // again. Any successful tab marks the initial fetch as complete.
                result.getOrNull()?.let { response ->
                    val rides = response.rides.filterRidesForTab(tabIndex).toUiModels()
                    hasCompletedInitialFetch = true

                    updateUiState { state ->
                        state.copy(
                            tabsData = state.tabsData + (tabIndex to (getTabTitleRes(tabIndex) to rides)),
                            hasMoreData = state.hasMoreData + (tabIndex to response.hasMore),
                            paginationCursors = state.paginationCursors + (tabIndex to response.nextCursor),
                            tabsLoaded = state.tabsLoaded + (tabIndex to true) // Mark tab as loaded
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Failed pages come back as Result values and are handled above; an exception ends the
            // loop here and skips the remaining tabs.
            sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
        }
    }

    /**
     * Creates pagination parameters for a specific tab with all necessary filters
     */
    private fun createPaginationParamsForTab(
        tabIndex: Int,
        cursor: String?,
        driverId: String?
    ): ScheduledRideRepository.PaginationParams {
        // A null cursor requests the first page. Tab 0 sends no driverId, so it asks for
        // fleet-wide pending and confirmed rides and leaves it to filterRidesForTab to keep the
        // unassigned ones; tabs 1 and 2 are scoped to the given driver.
        return when (tabIndex) {
            0 -> { // Unclaimed Rides (Pending/Awaiting Confirmation)
                ScheduledRideRepository.PaginationParams(
                    sort = "asc",
                    afterDate = cursor,
                    status = "pending,confirmed"
                )
            }

            1 -> { // Upcoming Rides (Confirmed/In Progress)
                ScheduledRideRepository.PaginationParams(
                    sort = "asc",
                    afterDate = cursor,
                    status = "confirmed,in_progress",
                    driverId = driverId
                )
            }

            // Recent activity reads newest first, so its cursor pages backwards through beforeDate
            // while the other tabs page forwards through afterDate.
            2 -> { // Recent Activity (Completed/Cancelled) - uses desc sort with before_cursor
                ScheduledRideRepository.PaginationParams(
                    sort = "desc",
                    beforeDate = cursor,
                    status = "completed,canceled",
                    driverId = driverId
                )
            }

            else -> {
                // Indices outside 0..2 get params with none of the fields above passed.
                ScheduledRideRepository.PaginationParams()
            }
        }
    }

    /**
     * Filters rides based on tab-specific logic.
     * The status and driver filters are passed to the server in the pagination params;
     * this function only handles what those params can't express.
     */
    private fun List<ScheduledRide>.filterRidesForTab(tabIndex: Int): List<ScheduledRide> {
        // Tab 0 keeps rides with no assigned driver whose status is PENDING or CONFIRMED, so a
        // confirmed ride already claimed by a driver is dropped here even though the server
        // returned it. The filter can make a page shorter than the server sent, or empty, while
        // hasMore still comes from the server.
        return when (tabIndex) {
            0 -> {
                // Unclaimed rides: no assigned driver and status PENDING or CONFIRMED
                filter { ride ->
                    ride.assigned_driver_id == null && (ride.status == RideStatus.PENDING || ride.status == RideStatus.CONFIRMED)
                }
            }

            else -> {
                // For tabs 1 and 2, the status and driver_id params handle the filtering
                this
            }
        }
    }

    private fun List<ScheduledRide>.toUiModels(): List<ScheduledRideUiModel> {
        // Metric units default to false when the ride has no trip preview, no fare info or no
        // metric value.
        return map { ScheduledRideUiModel.fromNetworkModel(it, it.trip_preview?.fare_info?.metric ?: false) }
    }

    /**
     * Reloads one tab's first page and replaces its rides, with isRefreshing set around the fetch;
     * each early exit, failure and exception path resets isRefreshing. tabsLoaded is left as it
     * is.
     */
    suspend fun refreshSingleTab(tabIndex: Int) {
        try {
            updateUiState { it.copy(isRefreshing = true) }

            val isPremiumFleetEnabled = subscriptionRepository.isPremiumFleetEnabled.first()
            if (!isPremiumFleetEnabled) {
                updateUiState { it.copy(isRefreshing = false) }
                return
            }

            val fleet = fleetRepository.fleet.first()
            val fleetId = fleet?.fleet_id

            if (fleetId == null) {
                updateUiState { it.copy(isRefreshing = false) }
                return
            }

            // Get driver ID for tabs 1 and 2
            val profile = profileRepository.user.first()
            val driverId = profile?.id

            // Reset pagination state for this tab
            updateUiState { state ->
                state.copy(
                    hasMoreData = state.hasMoreData + (tabIndex to false),
                    paginationCursors = state.paginationCursors + (tabIndex to null)
                )
            }

            // This tab's pagination was cleared just above, so a load-more for it sees hasMore
            // false and returns until this page lands.
            val params = createPaginationParamsForTab(tabIndex, null, driverId)

            val result = scheduledRideRepository.fetchScheduledRidesPage(fleetId, params)

            result.onSuccess { response ->
                val rides = response.rides.filterRidesForTab(tabIndex).toUiModels()

                // Replaces the tab's rides with the fresh first page instead of appending to them.
                updateUiState { state ->
                    state.copy(
                        isRefreshing = false,
                        tabsData = state.tabsData + (tabIndex to (getTabTitleRes(tabIndex) to rides)),
                        hasMoreData = state.hasMoreData + (tabIndex to response.hasMore),
                        paginationCursors = state.paginationCursors + (tabIndex to response.nextCursor)
                    )
                }
            }.onFailure {
                updateUiState { it.copy(isRefreshing = false) }
                sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
            }
        } catch (e: Exception) {
            updateUiState { it.copy(isRefreshing = false) }
            sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
        }
    }

    /**
     * If reading the profile throws, the onboarding URL is still opened, built without a profile.
     */
    fun onTurnOnScheduledRidesClicked() {
        viewModelScope.launch {
            try {
                val profile = profileRepository.user.first()
                val url = FleetUrlUtil.buildFleetOnboardingUrl(profile)
                sendViewEffect(ScheduledTabViewEffects.OpenFleetOnboardingUrl(url))
            } catch (e: Exception) {
                sendViewEffect(ScheduledTabViewEffects.OpenFleetOnboardingUrl(FleetUrlUtil.buildFleetOnboardingUrl()))
            }
        }
    }

    /**
     * Maps the ride's current status to its next step: PENDING is accepted, CONFIRMED is started
     * and opens the riding screen, and IN_PROGRESS is completed. A null result from the repository
     * counts as failure and shows the network-error toast; any other status does nothing but still
     * reloads all tabs. processingRideId marks the ride for the whole call and is cleared in
     * finally, including after exceptions.
     */
    fun onRideActionClicked(rideUiModel: ScheduledRideUiModel) {
        viewModelScope.launch {
            try {
                updateUiState { it.copy(processingRideId = rideUiModel.id) }

                val rideId = rideUiModel.id
                val originalStatus = rideUiModel.status
                var success = true

                when (originalStatus) {
                    RideStatus.PENDING -> {
                        val acceptenedRide = scheduledRideRepository.acceptScheduledRide(rideId)
                        if (acceptenedRide != null) {
                            sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.ride_accepted)))
                        } else {
                            success = false
                        }
                    }

                    RideStatus.CONFIRMED -> {
                        val startedScheduledRide = scheduledRideRepository.startScheduledRide(rideId)
                        if (startedScheduledRide != null) {
                            sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.ride_started)))

                            // Reset repository and set the scheduled ride
                            ScheduledRidingRepository.getInstance().resetRepository()
                            // Navigation is requested right after the ride is stored, and the
                            // reload of all tabs below still runs afterwards in this same
                            // coroutine.
                            ScheduledRidingRepository.getInstance().setScheduledRide(startedScheduledRide)

                            // Navigate to riding screen for scheduled rides
                            navigateToRoute(
                                RidingFragmentRoute(
                                    null,
                                    null,
                                    ridingMode = RidingMode.SCHEDULED,
                                    useRidingScreenV2 = true,
                                )
                            )
                        } else {
                            success = false
                        }
                    }

                    RideStatus.IN_PROGRESS -> {
                        val completedRide = scheduledRideRepository.completeScheduledRide(rideId)
                        if (completedRide != null) {
                            sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.ride_completed)))
                        } else {
                            success = false
                        }
                    }

                    else -> {
                        // Status cancelled or any status not in the above actions
                        success = true
                    }
                }

                // A successful action reloads the first page of every tab, since the ride's
                // status, and with it the tab it belongs to, may have changed.
                if (success) {
                    // Refresh all tabs with pagination after successful action
                    refreshScheduledRidesWithPagination()
                } else {
                    sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
                }
            } catch (e: Exception) {
                sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
            } finally {
                updateUiState { it.copy(processingRideId = null) }
            }
        }
    }

    fun onCreateScheduledRideClicked() {
        // Navigate to create scheduled ride screen
        navigateToRoute(CreateScheduledRideScreenRoute)
    }

    /**
     * Fetches the ride afresh and opens the riding screen with it in scheduled mode; a null result
     * does nothing and shows no toast.
     */
    fun onRideClicked(rideId: String) {
        viewModelScope.launch {
            val rideResult = scheduledRideRepository.fetchScheduledRide(rideId)
            rideResult?.let { startedRide ->
                // Reset repository and set the scheduled ride
                ScheduledRidingRepository.getInstance().resetRepository()
                ScheduledRidingRepository.getInstance().setScheduledRide(startedRide)

                // Navigate to riding screen for scheduled rides
                navigateToRoute(
                    RidingFragmentRoute(
                        null,
                        null,
                        ridingMode = RidingMode.SCHEDULED,
                        useRidingScreenV2 = true,
                    )
                )
            }
        }
    }

    /**
     * Selection updates state synchronously, then up to two independent coroutines start: a
     * deferred refresh of tab 0 and a first-time load of the selected tab. For tab 0 both can
     * fetch at once when it has not been loaded yet.
     */
    fun onTabSelected(index: Int) {
        updateUiState { it.copy(selectedTabIndex = index) }

        // If this is the Unclaimed Rides tab and we should refresh, do it in the background
        if (index == 0 && shouldRefreshUnclaimedOnNavigation) {
            // The flag is cleared before launching, so repeated selections of tab 0 trigger only
            // one deferred refresh.
            shouldRefreshUnclaimedOnNavigation = false // Reset the flag
            viewModelScope.launch {
                refreshSingleTab(0)
            }
        }

        // Load data for the selected tab if it hasn't been loaded yet
        viewModelScope.launch {
            loadTabIfNeeded(index)
        }
    }

    /**
     * Comparing with true treats a missing key as not loaded. Once a tab is marked loaded, even
     * after a failure, it is not fetched here again until refreshScheduledRidesWithPagination
     * resets tabsLoaded.
     */
    private suspend fun loadTabIfNeeded(tabIndex: Int) {
        val currentState = uiState.value

        // Skip if tab is already loaded or if we're showing fleet upsell or premium is disabled
        if (currentState.tabsLoaded[tabIndex] == true || currentState.showFleetUpsell) {
            return
        }

        val isPremiumFleetEnabled = subscriptionRepository.isPremiumFleetEnabled.first()
        if (!isPremiumFleetEnabled) {
            return
        }

        val fleet = fleetRepository.fleet.first()
        val fleetId = fleet?.fleet_id ?: return

        // Load data for the specific tab
        loadTabDataInBackground(fleetId, tabIndex)
    }

    /**
     * Replaces the tab's rides with its first page and marks it loaded. A failed Result or an
     * exception also marks the tab loaded and shows no toast, so the tab keeps whatever list it
     * had until a refresh.
     */
    private suspend fun loadTabDataInBackground(
        fleetId: String,
        tabIndex: Int
    ) {
        try {
            val profile = profileRepository.user.first()
            val params = createPaginationParamsForTab(tabIndex, null, profile?.id)
            val result = scheduledRideRepository.fetchScheduledRidesPage(fleetId, params)

            result.onSuccess { response ->
                val rides = response.rides.filterRidesForTab(tabIndex).toUiModels()

                updateUiState { state ->
                    state.copy(
                        tabsData = state.tabsData + (tabIndex to (getTabTitleRes(tabIndex) to rides)),
                        hasMoreData = state.hasMoreData + (tabIndex to response.hasMore),
                        paginationCursors = state.paginationCursors + (tabIndex to response.nextCursor),
                        tabsLoaded = state.tabsLoaded + (tabIndex to true)
                    )
                }
            }.onFailure {
                updateUiState { state -> state.copy(tabsLoaded = state.tabsLoaded + (tabIndex to true)) }
            }
        } catch (e: Exception) {
            // Mark tab as loaded even if failed to prevent repeated attempts
            updateUiState { state -> state.copy(tabsLoaded = state.tabsLoaded + (tabIndex to true)) }
        }
    }

    /**
     * Three outcomes: with tabs visible and the initial fetch done, tab 0 is reloaded now if
     * selected, otherwise flagged for the next switch to it; with tabs visible but no initial
     * fetch yet, nothing happens; otherwise entitlements and fleet are refreshed from scratch.
     * Example: hasFleet true, no upsell, tab 2 selected sets the flag and makes no network call.
     */
    override suspend fun screenResumedAction(context: Context) {
        val currentState = uiState.value

        // If user is already in fleet premium mode and can see tabs, just refresh them
        if (currentState.hasFleet && currentState.showFleetUpsell.not()) {
            if (hasCompletedInitialFetch) {
                // If on Unclaimed tab, refresh immediately in background
                if (currentState.selectedTabIndex == 0) {
                    refreshSingleTab(0) // 0 is the index for Unclaimed Rides tab
                } else {
                    // Mark that we need to refresh Unclaimed tab when user navigates to it
                    shouldRefreshUnclaimedOnNavigation = true
                }
            }
        } else {
            refreshFleetStateAndScheduledRides()
        }
    }

    /**
     * Without this reset, a flag set on an earlier resume would survive leaving the screen and
     * trigger a refresh on a later switch to tab 0.
     */
    override suspend fun screenPausedAction() {
        // Reset the refresh flag when user leaves the tab
        shouldRefreshUnclaimedOnNavigation = false
    }

    /**
     * A failure in one step shows its own toast but does not stop the next step, so one call can
     * show up to three network-error toasts, the last from fetchInitialScheduledRides.
     */
    private suspend fun refreshFleetStateAndScheduledRides() {
        // refresh also fleet state (so we know whether the user is a fleet or not)
        val entitledValues = try {
            subscriptionRepository.refreshEntitlements()
        } catch (e: Exception) {
            sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
            null
        }

        // Only an explicit false counts as failure here; a null from the catch above already
        // showed its toast and is not reported twice.
        val failedToRefreshEntitlements = entitledValues == false
        if (failedToRefreshEntitlements) {
            sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
        }
        // fetch the fleet from repository (this will trigger the reactive updates)
        val fetchRideInstruction = try {
            fleetRepository.fetchFleet()
        } catch (e: Exception) {
            sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
            null
        }
        fetchRideInstruction?.let {
            // Only server errors, status 500 and above, are reported; an unsuccessful 4xx response
            // shows no toast.
            if (!it.isSuccessful && it.code() >= 500) {
                sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
            }
        }

        // Runs even when the earlier steps failed; it reads the premium flag and fleet afresh and
        // returns early when they still do not allow loading.
        fetchInitialScheduledRides()
    }

    /**
     * Unknown indices fall back to the unclaimed title, matching defaultTabsData for 0, 1 and 2.
     */
    private fun getTabTitleRes(tabIndex: Int): Int {
        return when (tabIndex) {
            0 -> R.string.tab_unclaimed
            1 -> R.string.tab_upcoming
            2 -> R.string.tab_completed
            else -> R.string.tab_unclaimed
        }
    }
}

/**
 * Initial and reset value of ScheduledTabUiState.tabsData: each tab index paired with its title
 * resource and an empty list. The setup combine and the full refresh both restore it.
 */
internal val defaultTabsData = mapOf(
    0 to Pair(
        R.string.tab_unclaimed,
        emptyList<ScheduledRideUiModel>(),
    ),
    1 to Pair(
        R.string.tab_upcoming,
        emptyList<ScheduledRideUiModel>(),
    ),
    2 to Pair(
        R.string.tab_completed,
        emptyList<ScheduledRideUiModel>(),
    ),
)
