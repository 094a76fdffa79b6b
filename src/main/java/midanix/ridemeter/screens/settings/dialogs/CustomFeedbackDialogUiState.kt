/*
 * Holds the custom feedback dialog's UI state, which defaults to loaded, not refreshing, and a
 * blank user name and email.
 */
package midanix.ridemeter.screens.settings.dialogs

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.LoadingState

data class CustomFeedbackDialogUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    val userName: String = "",
    val userEmail: String = "",
) : BaseUiState
