/*
 * Drives the trip history screen by combining the stored trip list, the set of selected trips and
 * the ad-disable flag into HistoryListUiState each time any of them emits. Paging uses
 * cursorTripId, which the combined flow sets from the last trip in the list and
 * loadInitialOrNextPage sends to TripRepository. Refresh cancels and replaces loadingTripsJob
 * before reloading from the start. Selection comes from long press and then from tap, and it
 * decides whether deletion targets the selected trips or the whole history. Deletion first asks
 * the server, and only on success removes rows through SqliteUtils.
 */
package midanix.ridemeter.screens.history

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.PriceCheck
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import midanix.ridemeter.ExportCsvFragmentRoute
import midanix.ridemeter.R
import midanix.ridemeter.TripOptionsScreenRoute
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.models.Trip
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.repository.TripRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper.Companion.fromResource
import midanix.ridemeter.screens.base.uistate.StringWrapper.Companion.fromString
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemTrailingContent
import midanix.ridemeter.sql.SqliteUtils


/**
 * Uses the localized MEDIUM date-time style, so the row headline follows the device's default
 * locale.
 */
private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(
        FormatStyle.MEDIUM
    )


class HistoryListViewModel(
    private val tripRepository: TripRepository,
    private val sqliteUtils: SqliteUtils,
    subscriptionRepository: SubscriptionRepository,
) : BaseViewModel<HistoryListUiState>(
    initialState = HistoryListUiState(),
    subscriptionRepository = subscriptionRepository,
) {
    // Pagination cursor: the startDate of the last trip currently in the list, not a client or
    // server id, and null until a non-empty list has arrived.
    var cursorTripId: Long? = null

    override val testTag: String = "history_list"

    // Each page load runs as a child of this job, so cancelling it stops an in-flight load. A
    // cancelled job cannot be reused, which is why refreshAction replaces it.
    private var loadingTripsJob: CompletableJob = SupervisorJob()

    // Always replaced with a new set rather than changed in place. StateFlow compares values for
    // equality, so mutating the current set would not emit and the list would not redraw.
    val selectedTrips = MutableStateFlow<Set<Trip>>(mutableSetOf())

    init {
        // combine emits only after all three flows have produced a value, then rebuilds every row
        // and every button on each later change to any of them.
        combine(
            sqliteUtils.allTripsFlow,
            selectedTrips,
            subscriptionRepository.shouldDisableAdsFlow,
            transform = { trips, selectedTrips, shouldDisableAds ->

                // update list of trips in uiState
                val tripListItems = trips.mapIndexed { index, trip ->
                    createTripListItem(trip, index, selectedTrips)
                }
                updateUiState {
                    // The buttons are recreated on every emission. They hold function references
                    // to this ViewModel, so their behaviour stays the same.
                    it.copy(
                        tripListItems = tripListItems,
                        selectedTrips = selectedTrips.toSet(),
                        exportHistoryButton = IconButtonState(
                            testTag = "export_history_button",
                            icon = IconWrapper.fromVector(Icons.Default.FileOpen),
                            contentDescription = fromResource(R.string.export),
                            onClick = ::onExportHistoryIconTapped,
                        ),
                        deleteTripsButton = IconButtonState(
                            testTag = "delete_trips_button",
                            icon = IconWrapper.fromVector(Icons.Default.Delete),
                            contentDescription = fromResource(R.string.delete),
                            onClick = ::onDeleteTripsIconTapped,
                        ),
                        tripWebPageButton = IconButtonState(
                            testTag = "trip_web_page_button",
                            icon = IconWrapper.fromVector(Icons.Default.Cloud),
                            contentDescription = fromResource(R.string.cloud),
                            onClick = ::onTripWebPageIconTapped,
                        ),
                        isBannerAdVisible = shouldDisableAds.not(),
                    )
                }

                // update cursorTripId
                if (trips.isNotEmpty()) {
                    // An empty list leaves the previous cursor in place instead of clearing it.
                    cursorTripId = trips.last().startDate
                }
            },
        ).launchIn(viewModelScope)

        // load initial trips
        viewModelScope.launch { loadInitialOrNextPage(shouldRefresh = false) }
    }

    // Builds one row. The headline treats startDate as epoch seconds shown in the system time
    // zone, and the overline is the fare's display name, or empty without fareInfo.
    private fun createTripListItem(trip: Trip, index: Int, selectedTrips: Set<Trip>): ListItemState =
        ListItemState(
            testTag = "history_list_item_${trip.client_id}",
            headlineText = fromString(
                LocalDateTime
                    .ofInstant(
                        Instant.ofEpochSecond(trip.startDate),
                        ZoneId.systemDefault(),
                    )
                    .format(dateFormatter),
            ),
            supportingText = fromString(
                try {
                    // Minimum fare counts as enabled when the trip has no fareInfo. Any failure
                    // while computing or formatting the cost shows an empty supporting line
                    // instead of failing the whole list.
                    TripCostCurrencyAmount.fromTrip(trip, trip.fareInfo?.minimumFareEnabled ?: true)
                        .format()
                } catch (e: Exception) {
                    ""
                },
            ),
            overlineText = fromString(trip.fareInfo?.displayName ?: ""),
            trailingContent = when {
                // While anything is selected, every row shows a checkbox, which hides the paid
                // icon. The checkbox has no handler of its own, so toggling goes through the row's
                // onClick and onTripTapped.
                selectedTrips.isNotEmpty() ->
                    ListItemTrailingContent.Checkbox(
                        checked = selectedTrips.contains(trip),
                        onCheckedChange = null,
                    )

                // The paid icon appears only outside selection mode.
                trip.is_paid ->
                    ListItemTrailingContent.Icon(
                        iconWrapper = IconWrapper.fromVector(Icons.Default.PriceCheck),
                        contentDescription = fromResource(R.string.paid),
                    )

                else -> null
            },
            onClick = { onTripTapped(trip) },
            onLongClick = { onTripLongPressed(trip) },
        )

    // Order matters here: stop any running page load, give later loads a live job, clear the
    // repository's paging data, then load from the start.
    override suspend fun refreshAction() {
        loadingTripsJob.cancel()
        loadingTripsJob = SupervisorJob()
        tripRepository.resetPaginationData()
        loadInitialOrNextPage(shouldRefresh = true)
    }

    // When shouldRefresh is true both guards are skipped, so a refresh runs even while
    // isRefreshing is set or after the last page was reached.
    suspend fun loadInitialOrNextPage(shouldRefresh: Boolean = false) {
        // don't load another page while a refresh is in progress, unless a refresh is requested
        if (currentState.isRefreshing && !shouldRefresh) return

        // don't load trips if we're not refreshing and there are no more trips in the repository
        if (!shouldRefresh && !tripRepository.hasMoreTrips) return

        // The load runs on the IO dispatcher under loadingTripsJob, so cancelling that job through
        // refreshAction ends this call.
        withContext(Dispatchers.IO + loadingTripsJob + ApiService.coroutineExceptionHandler) {
            // A refresh requests the first page with a null cursor and passes
            // shouldClearTripsAfterLoad = false. A normal load continues from the last trip's
            // startDate.
            if (shouldRefresh) {
                tripRepository.getTrips(cursor = null, shouldClearTripsAfterLoad = false)
            } else {
                tripRepository.getTrips(cursor = cursorTripId)
            }
        }
    }

    // Fire-and-forget entry point for the UI. Repeated calls are held back only by the
    // isRefreshing and hasMoreTrips checks inside loadInitialOrNextPage.
    fun maybeLoadMoreFromUI() {
        viewModelScope.launch { loadInitialOrNextPage(shouldRefresh = false) }
    }

    fun onExportHistoryIconTapped() {
        analyticsRepository.track("export_history_clicked")
        navigateToRoute(ExportCsvFragmentRoute)
    }

    // Asks the view layer to open the web sign-in page, with a redirect query parameter pointing
    // at the trips page.
    fun onTripWebPageIconTapped() {
        sendViewEffect(
            BaseViewEffect.NavigateToWebPage(
                Uri.parse("https://www.trip-portal.example/signin")
                    .buildUpon()
                    .appendQueryParameter("redirect", "/app/trips")
                    .build()
                    .toString(),
            ),
        )
    }

    // An empty selection means the delete action clears the whole history. Otherwise the dialog
    // shows the number of selected trips.
    fun onDeleteTripsIconTapped() {
        if (selectedTrips.value.isEmpty())
            showDeleteAllHistoryDialog()
        else showDeleteSelectedTripsDialog(selectedTrips.value.count())
    }

    private fun showDeleteSelectedTripsDialog(numberOfTrips: Int) {
        analyticsRepository.track("delete_trips_dialog_shown")
        showDeleteDialog(
            titleResId = R.string.delete_x_rides,
            titleFormatArgs = listOf(numberOfTrips),
            messageResId = R.string.delete_x_rides_history_message,
            messageFormatArgs = listOf(numberOfTrips),
        )
    }

    private fun showDeleteAllHistoryDialog() {
        showDeleteDialog(
            titleResId = R.string.delete_ride_history,
            messageResId = R.string.delete_ride_history_message,
        )
    }

    // The dialog lives in the UI state. Confirm calls deleteHistoryConfirmed, while the dismiss
    // button and an outside dismiss both clear it.
    private fun showDeleteDialog(
        titleResId: Int,
        messageResId: Int,
        titleFormatArgs: List<Any> = listOf(),
        messageFormatArgs: List<Any> = listOf(),
    ) {
        val dialog = GeneralAlertDialog(
            titleRes = titleResId,
            titleArgs = titleFormatArgs,
            messageRes = messageResId,
            messageArgs = messageFormatArgs,
            onConfirmButtonTapped = ::deleteHistoryConfirmed,
            confirmButtonStringRes = R.string.delete,
            isConfirmButtonDestructive = true,
            onDismissButtonTapped = ::dismissGeneralAlertDialog,
            onDismissRequest = ::dismissGeneralAlertDialog,
            isConfirmButtonVisible = true,
            isDismissButtonVisible = true,
            testTag = "history_delete_confirmation_dialog",
        )
        updateUiState {
            it.copy(generalAlertDialog = dialog)
        }
    }

    // The selection is copied at confirm time, so toggling rows during the request changes neither
    // the trips sent nor the trips deleted locally.
    fun deleteHistoryConfirmed() {
        val selectedTrips = selectedTrips.value.toSet()
        val isDeletingAllTrips = selectedTrips.isEmpty()
        if (isDeletingAllTrips) analyticsRepository.track("delete_all_trips_confirm")
        else analyticsRepository.track("delete_selected_trips_confirm")

        // The dialog stays open with a spinner and both buttons disabled, which blocks a second
        // confirm while the request runs.
        updateUiState { currentState ->
            currentState.copy(
                generalAlertDialog = currentState.generalAlertDialog?.copy(
                    isLoadingSpinnerVisible = true,
                    isConfirmButtonEnabled = false,
                    isDismissButtonEnabled = false,
                ),
            )
        }
        viewModelScope.launch {
            withContext(Dispatchers.IO + ApiService.coroutineExceptionHandler) {
                try {
                    val tripsSyncResponse = if (isDeletingAllTrips) {
                        ApiService.instance.deleteAllTrips()
                    } else {
                        // Only trips that have a server_id are sent, and they are identified by
                        // client_id. With 3 selected trips of which 1 has no server_id, the
                        // request carries 2 ids, while all 3 are removed locally on success. A
                        // null client_id makes checkNotNull throw, which ends in the failure
                        // toast.
                        ApiService.instance.deleteTrips(
                            ApiService.DeleteTripsRequestBody(
                                trip_ids = selectedTrips.filter { it.server_id != null }
                                    .map { checkNotNull(it.client_id) }
                                    .toList(),
                            ),
                        )
                    }
                    // Local rows change only after the server reports success. The resulting
                    // database emission then rebuilds the list through the combined flow.
                    if (tripsSyncResponse.isSuccessful) {
                        if (isDeletingAllTrips) sqliteUtils.deleteHistory()
                        else {
                            sqliteUtils.deleteSelectedTrips(selectedTrips)
                            // Clearing the selection ends selection mode, so rows go back to
                            // showing the paid icon.
                            this@HistoryListViewModel.selectedTrips.value = mutableSetOf()
                        }
                        sendViewEffect(
                            BaseViewEffect.ShowToast(
                                message = StringWrapper.fromResource(R.string.delete_ride_history_success),
                            ),
                        )
                    } else {
                        sendViewEffect(
                            BaseViewEffect.ShowToast(
                                message = StringWrapper.fromResource(R.string.delete_ride_history_fail),
                            ),
                        )
                    }
                } catch (e: Exception) {
                    sendViewEffect(
                        BaseViewEffect.ShowToast(
                            message = StringWrapper.fromResource(R.string.delete_ride_history_fail),
                        ),
                    )
                } finally {
                    // Runs on success, on an unsuccessful response and on an exception alike, so
                    // the dialog never stays stuck with its buttons disabled.
                    dismissGeneralAlertDialog()
                }
            }
        }
    }

    // With no selection, a tap opens the trip's options screen. In selection mode, a tap toggles
    // the trip instead.
    fun onTripTapped(trip: Trip) {
        if (selectedTrips.value.isEmpty()) {
            navigateToRoute(TripOptionsScreenRoute(trip = trip.client_id, shouldNavigateToTabsAfterClose = false))
        } else {
            selectTrip(trip)
        }
    }

    fun onTripLongPressed(trip: Trip) {
        selectTrip(trip)
    }

    // Toggles membership on a copy and then assigns the copy, so the StateFlow sees a new value.
    // Removing the last trip ends selection mode.
    private fun selectTrip(trip: Trip) {
        with(selectedTrips.value.toMutableSet()) {
            if (contains(trip)) remove(trip)
            else add(trip)

            selectedTrips.value = this
        }
    }

    // Builds the ViewModel from the repositories' shared getInstance objects. modelClass is
    // ignored, so the unchecked cast holds only when this factory is asked for
    // HistoryListViewModel.
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return HistoryListViewModel(
                tripRepository = TripRepository.getInstance(),
                sqliteUtils = SqliteUtils.getInstance(),
                subscriptionRepository = SubscriptionRepository.getInstance(),
            ) as T
        }
    }
}
