/*
 * Holds the GPS accuracy dialog's screen state, which defaults to loaded and not refreshing.
 */
package midanix.ridemeter.screens.settings.dialogs

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.LoadingState

/**
 * Only the base flags live here, because the view model exposes the threshold as its own flow.
 */
data class GPSAccuracyDialogUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
) : BaseUiState
