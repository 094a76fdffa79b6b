/*
 * Holds the immutable screen state for the trip history list: the shared loading, refresh, dialog
 * and theme fields required by BaseUiState, plus rows built from trips, the selected trips, banner
 * ad visibility and the three toolbar buttons, which stay null until first set.
 */
package midanix.ridemeter.screens.history

import midanix.ridemeter.models.Trip
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState

data class HistoryListUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    override val isDarkTheme: Boolean? = null,

    val tripListItems: List<ListItemState> = emptyList(),
    val selectedTrips: Set<Trip> = emptySet(),

    val isBannerAdVisible: Boolean = true,

    val exportHistoryButton: IconButtonState? = null,
    val deleteTripsButton: IconButtonState? = null,
    val tripWebPageButton: IconButtonState? = null
) : BaseUiState
