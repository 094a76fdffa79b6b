/*
 * Screen state for an outbound dispatch popup: the dispatch shown, the target user's profile once
 * loaded, a flag set while accepting, and a steadily incremented frame counter.
 */
package midanix.ridemeter.screens.dispatchoutbound

import midanix.ridemeter.models.Dispatch
import midanix.ridemeter.models.Profile
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.LoadingState

data class DispatchOutboundUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    val dispatch: Dispatch,
    val displayUser: Profile? = null,
    val isLoading: Boolean = false,
    val frameCount: Int = 0
) : BaseUiState
