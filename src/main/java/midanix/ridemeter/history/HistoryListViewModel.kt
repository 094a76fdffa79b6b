/*
 * View model for a ride history list that pairs the locally stored trips with a user selection and
 * sends one-shot screen events through a channel. Paging is driven by the trip flow: each
 * non-empty emission moves the cursor to the last trip, and an empty list triggers `refresh`,
 * which resets paging and calls `maybeLoadMore(true)`. Deleting runs in two steps: `deleteTrips`
 * either clears the whole history or asks for a confirmation dialog, and `deleteSelectedTrips`
 * then removes the trips on the server and locally.
 */
package midanix.ridemeter.history

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.models.Trip
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.sql.SqliteUtils
import midanix.ridemeter.utils.SharedPreferencesUtils

class HistoryListViewModel(
    application: Application,
    private val tripRepository: TripRepository,
    private val supabaseRepository: SupabaseRealtimeRepository
) : AndroidViewModel(application) {

    /**
     * Holds the `startDate` of the last trip in the list, not a trip id, and is passed to
     * `getTrips` as the paging cursor; it stays null until the list has trips.
     */
    private var cursorTripId: Long? = null
    private val _isLoading = MutableStateFlow(false)
    /**
     * Parent job for page loads; `refresh` cancels it and installs a new one, because a cancelled
     * job cannot start new children.
     */
    private var loadingTripsJob = SupervisorJob()

    val isLoading = _isLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing = _isRefreshing.asStateFlow()

    /**
     * Default rendezvous channel: `send` suspends until a collector takes the effect, so each
     * effect is delivered once, to one collector.
     */
    private val _viewEffects = Channel<ViewEffects>()
    val viewEffects = _viewEffects.receiveAsFlow()

    val tripsFlow = SqliteUtils.getInstance().allTripsFlow
    private val _selectedTrips = MutableStateFlow<Set<Trip>>(mutableSetOf())
    /**
     * Emits again whenever either the trip list or the selection changes, so the UI can mark
     * selected rows against the current list.
     */
    val selectedTrips = tripsFlow.combine(_selectedTrips)  { allTrips, selectedTrips -> Pair(allTrips, selectedTrips) }

    init {
        // The oldest loaded trip is the pagination cursor; an empty list triggers a fresh load.
        tripsFlow.onEach { trips ->
            if (trips.isNotEmpty()) {
                // For example, with three trips the cursor becomes `trips[2].startDate`.
                cursorTripId = trips[trips.size - 1].startDate
            } else {
                // When logged out, `refresh` only clears the refreshing flag, so an empty list
                // does not loop into loading.
                refresh()
            }
        }.launchIn(viewModelScope)
    }

    fun onHistoryItemClicked(trip: Trip) {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.NavigateToHistoryDetailFragment(trip))
        }
    }

    fun onExportHistoryClicked(context: Context) {
        FirebaseAnalytics.getInstance(context).logEvent("export_history_clicked", null)
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.NavigateToExportHistoryFragment)
        }
    }

    fun onQrCodeClicked(trip: Trip) {
        viewModelScope.launch {
            _viewEffects.send(ViewEffects.NavigateToSendReceiptScreen(trip))
        }
    }

    fun onTripLongPressed(trip: Trip) {
        // A new set is built because `StateFlow` compares values with equals; mutating and
        // reassigning the same instance would not emit.
        val selectedTrips = _selectedTrips.value.toMutableSet()
        if (selectedTrips.contains(trip)) {
            selectedTrips.remove(trip)
        } else {
            selectedTrips.add(trip)
        }
        _selectedTrips.value = selectedTrips
    }

    /** Whether the screen shows the dialog that confirms deleting the selected trips. */
    var shouldShowDeleteDialog by mutableStateOf(false)
        private set

    fun dismissDeleteDialog() {
        shouldShowDeleteDialog = false
    }

    fun deleteTrips(context: Context) {
        val selectedTrips = _selectedTrips.value
        // An empty selection means the whole history is deleted at once, with no dialog.
        if (selectedTrips.isEmpty()) {
            SharedPreferencesUtils.deleteHistory(context, supabaseRepository)
        } else {
            shouldShowDeleteDialog = true
            viewModelScope.launch {
                _viewEffects.send(ViewEffects.ShowDeleteSelectedRidesDialog(selectedTrips.size))
            }
        }
    }

    @Suppress("DeferredResultUnused")
    fun deleteSelectedTrips(requireContext: Context) {
        shouldShowDeleteDialog = false
        FirebaseAnalytics.getInstance(requireContext).logEvent("deleted_selected_trips", null)
        // Uses its own IO scope, not `viewModelScope`, so the deletion is not cancelled when this
        // view model is cleared; errors go to the `ApiService` handler.
        CoroutineScope(Dispatchers.IO).launch(ApiService.coroutineExceptionHandler) {
            val context = getApplication<Application>()
            val loggedIn = supabaseRepository.isLoggedIn()
            // A snapshot taken before the network call, so selection changes during the request do
            // not change what is deleted locally.
            val tripsToDelete = _selectedTrips.value.toSet()
            val apiResponse = if (!loggedIn) {
                null
            } else {
                // Only trips already synced to the server are deleted remotely.
                val server = tripsToDelete.filter { !it.dirty}.map{ checkNotNull(it.client_id) }.toList()
                val response =
                    ApiService.getInstance()
                        .deleteTrips(ApiService.DeleteTripsRequestBody(server))
                response
            }
            // Logged out: delete locally only. Logged in: delete locally only after a successful
            // response. Otherwise the selection is kept and the failure toast is shown.
            if (apiResponse?.isSuccessful == true || !loggedIn) {
                SqliteUtils.getInstance().deleteSelectedTrips(tripsToDelete)
                _selectedTrips.value = mutableSetOf()
                _viewEffects.send(
                    ViewEffects.ShowToast(
                        context.getString(R.string.delete_ride_history_success)
                    )
                )
                return@launch
            }
            _viewEffects.send(
                ViewEffects.ShowToast(
                    context.getString(R.string.delete_ride_history_fail)
                )
            )
        }
    }

    fun maybeLoadMore(shouldRefresh: Boolean = false) {
        val loggedIn = supabaseRepository.isLoggedIn()
        if (!loggedIn) {
            _isLoading.value = false
        }
        // Loads only for a signed-in user when no load is running and the repository reports more
        // pages.
        if (loggedIn && !isLoading.value && tripRepository.hasMoreTrips) {
            _isLoading.value = true
            viewModelScope.launch {
                withContext(Dispatchers.IO + loadingTripsJob + ApiService.coroutineExceptionHandler) {
                    try {
                        _isLoading.value = true
                        if (shouldRefresh) {
                            // A refresh starts again from the first page, with a null cursor.
                            tripRepository.getTrips(null, true)
                        } else {
                            tripRepository.getTrips(cursorTripId)
                        }
                    } finally {
                        // Runs on success, on error and on cancellation, so neither spinner can
                        // stay on.
                        _isLoading.value = false
                        _isRefreshing.value = false
                    }
                }
            }
        }
    }

    fun refresh() {
        _isRefreshing.value = true
        val loggedIn = supabaseRepository.isLoggedIn()
        if (!loggedIn) {
            _isRefreshing.value = false
            return
        }
        loadingTripsJob.cancel()
        loadingTripsJob = SupervisorJob()
        // Cleared by hand because the cancelled load resets the flag later and asynchronously, and
        // the `isLoading` check in `maybeLoadMore` would otherwise block this refresh.
        _isLoading.value = false
        tripRepository.resetPaginationData()
        maybeLoadMore(true)
    }

    /**
     * One-shot events sent through `viewEffects`; `ShowDeleteSelectedRidesDialog` carries the
     * number of selected trips.
     */
    sealed class ViewEffects {
        class NavigateToHistoryDetailFragment(val trip: Trip) : ViewEffects()
        object NavigateToExportHistoryFragment : ViewEffects()
        class NavigateToSendReceiptScreen(val trip: Trip) : ViewEffects()
        class ShowDeleteSelectedRidesDialog(val numberOfTrips: Int) : ViewEffects()
        class ShowToast(val string: String) : ViewEffects()
    }

}
