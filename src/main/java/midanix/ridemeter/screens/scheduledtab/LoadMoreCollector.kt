/*
 * Receives last-visible-item indices and, once scrolling nears the end of the list, asks for more
 * data for its page.
 */
package midanix.ridemeter.screens.scheduledtab

import kotlinx.coroutines.flow.FlowCollector

private const val LOAD_MORE_THRESHOLD = 3

class LoadMoreCollector(
    private val currentRides: List<ScheduledRideUiModel>,
    private val uiState: ScheduledTabUiState,
    private val page: Int,
    private val onLoadMoreRequested: (Int) -> Unit
) : FlowCollector<Int?> {

    override suspend fun emit(value: Int?) {
        // Trigger load more when within 3 items of the end
        val shouldLoadMore = value != null &&
                value >= currentRides.size - LOAD_MORE_THRESHOLD &&
                currentRides.isNotEmpty() &&
                uiState.hasMoreData[page] == true &&
                !uiState.isLoadingMore

        if (shouldLoadMore) {
            onLoadMoreRequested(page)
        }
    }
}
