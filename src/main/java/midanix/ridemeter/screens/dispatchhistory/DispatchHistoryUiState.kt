/*
 * Tracks the dispatch history screen's loading, refresh and load-more status.
 */
package midanix.ridemeter.screens.dispatchhistory

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.LoadingState

/**
 * The defaults mean loaded and idle; isLoadingMore is not part of BaseUiState.
 */
data class DispatchHistoryUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
) : BaseUiState
