package midanix.ridemeter.screens.scheduledtab

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.Flow

/**
 * Watches the index of the last visible item and requests the next page
 * when the list is scrolled near its end.
 */
internal suspend fun loadMoreEffect(
    listState: androidx.compose.foundation.lazy.LazyListState,
    currentRides: List<ScheduledRideUiModel>,
    uiState: ScheduledTabUiState,
    page: Int,
    onLoadMoreRequested: (Int) -> Unit
) {
    // Emits only when the last visible index changes, and null while no item is laid out.
    val loadMoreFlow: Flow<Int?> = snapshotFlow {
        listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
    }
    // Suspends until cancelled. The collector keeps the rides and state passed here, not later
    // updates.
    loadMoreFlow.collect(
        LoadMoreCollector(
            currentRides = currentRides,
            uiState = uiState,
            page = page,
            onLoadMoreRequested = onLoadMoreRequested
        )
    )
}
