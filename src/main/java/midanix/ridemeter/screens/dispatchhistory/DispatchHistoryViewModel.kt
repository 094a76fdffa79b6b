/*
 * Turns the repository's dispatch history into list rows for the current user and loads it page by
 * page. Each time the history or the user profile emits, the rows are rebuilt, and an
 * id-to-response map is refilled for later click handling. Loading is started on creation, on
 * refresh and on demand through one guarded loader, which keeps the isLoadingMore flag in the UI
 * state. Clicks either hand the stored response back to the repository or emit a navigation
 * effect.
 */
package midanix.ridemeter.screens.dispatchhistory

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallMissedOutgoing
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.repository.DispatchRepository
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.screens.base.BaseViewModel

class DispatchHistoryViewModel(
    private val fleetRepository: FleetRepository,
    private val dispatchRepository: DispatchRepository,
    private val profileRepository: ProfileRepository
) :
    BaseViewModel<DispatchHistoryUiState>(initialState = DispatchHistoryUiState()) {
    override val testTag = "dispatch_history"

    /**
     * Cleared and refilled on every combine emission, so onDispatchClicked only finds dispatches
     * from the latest list.
     */
    private var dispatchResponseMap = mutableMapOf<String, ApiService.DispatchResponseBody>()

    val dispatchHistory: Flow<PagingData<DispatchHistoryListModel>> =
        combine(dispatchRepository.dispatchHistory, profileRepository.user)
    { data, profile ->
        dispatchResponseMap.clear()
        data.map { dispatchResponseMap[it.dispatch.id] = it }
        val mappedDispatchData = data.map {
            // Inbound means the current user is the dispatch target; with a null profile every row
            // counts as outbound.
            val isInbound = profile?.id == it.dispatch.target_user_id
            val condition1 = it.dispatch.target_accepted_dispatch
            // For example, an inbound dispatch the target did not accept gets CallMissed, and it
            // is the only case that colours the title as an error.
            val (icon, isCalled) = if (!isInbound && condition1) {
                Icons.AutoMirrored.Filled.CallMade to false
            } else if (!isInbound && !condition1) {
                Icons.AutoMirrored.Filled.CallMissedOutgoing to false
            } else if (isInbound && condition1) {
                Icons.AutoMirrored.Filled.CallReceived to false
            } else {
                Icons.AutoMirrored.Filled.CallMissed to true
            }
            DispatchHistoryListModel(
                id = it.dispatch.id,
                targetUserId = it.dispatch.target_user_id,
                icon = icon,
                colorTitleAsError = isCalled,
                // The other party: the dispatcher of an inbound dispatch, the target of an outbound one.
                userTitle = if (profile == null) "" else
                    (if (isInbound) it.dispatcher_user else it.target_user).run { full_name ?: email },
                locationName = it.dispatch.dispatch_location.name,
                locationAddress = it.dispatch.dispatch_location.address,
                expirationTimeStampMs = it.dispatch.expiration_time_stamp_ms
            )
        }
        // The whole mapped list becomes a single static PagingData; more items only arrive when
        // the repository's history flow emits again.
        PagingData.from(mappedDispatchData)
    }

    init {
        viewModelScope.launch { refreshAction() }
    }

    override suspend fun refreshAction() {
        // Pagination is reset before the reload, and loadMore skips all work while a load runs or
        // when hasMoreDispatchHistory is false.
        dispatchRepository.resetHistoryPaginationData()
        loadMore(true)
    }

    fun maybeLoadMore(shouldRefresh: Boolean = false) {
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            loadMore(shouldRefresh)
        }
    }

    private suspend fun loadMore(shouldRefresh: Boolean) {
        // Returns early while a load is already in progress, so repeated maybeLoadMore calls do
        // not overlap.
        if (currentState.isLoadingMore || !dispatchRepository.hasMoreDispatchHistory) return
        try {
            updateUiState { it.copy(isLoadingMore = true) }
            if (shouldRefresh) {
                dispatchRepository.getDispatchHistory(true)
            } else {
                dispatchRepository.getDispatchHistory()
            }
        } catch (e: Throwable) {
            // Failures are reported and shown as a toast but are not rethrown, and finally always
            // clears isLoadingMore.
            SentryCrashReporter.report(e)
            sendNetworkErrorToast()
        } finally {
            updateUiState { it.copy(isLoadingMore = false) }
        }
    }


    /**
     * Builds the view model from the shared repository instances, whatever modelClass is
     * requested.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DispatchHistoryViewModel(
                FleetRepository.getInstance(),
                DispatchRepository.getInstance(),
                ProfileRepository.getInstance()
            ) as T
    }

    fun onDispatchClicked(dispatchListModel: DispatchHistoryListModel) {
        val currentUser = profileRepository.user.value
        // If the current user is not the target (or is null), the stored response goes to
        // onOutboundDispatch; nothing happens if the id is missing from the map. Otherwise the
        // detail screen opens.
        if (currentUser?.id != dispatchListModel.targetUserId) {
            dispatchResponseMap[dispatchListModel.id]?.let {
                dispatchRepository.onOutboundDispatch(it)
            }
            return
        } else sendViewEffect(
            DispatchHistoryViewEffects.NavigateToDispatchDetailScreen(
                dispatchListModel.id
            )
        )
    }
}
