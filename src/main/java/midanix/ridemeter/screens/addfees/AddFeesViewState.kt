/*
 * Holds the add-fees screen's state as read-only values: the loading, refresh and alert fields
 * that BaseUiState requires, plus the quick, trip and fixed fee lists and the open dialog.
 */
package midanix.ridemeter.screens.addfees

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState

/**
 * Defaults describe a loaded screen with no fees and no dialog open.
 */
data class AddFeesViewState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    val quickFees: List<QuickFee> = emptyList(),
    val tripFees: List<TripFee> = emptyList(),
    val fixedFees: List<TripFee> = emptyList(),
    val activeDialog: AddFeesDialog? = null,
) : BaseUiState
