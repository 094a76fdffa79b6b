/*
 * Immutable screen state for the scheduled-rides tabs; every field has a default, so
 * ScheduledTabUiState() is the starting state.
 */
package midanix.ridemeter.screens.scheduledtab

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.LoadingState

/**
 * Per-tab maps are keyed 0, 1 and 2; tabsData pairs each index with a title string resource and
 * its rides, and a null cursor means no page has returned one yet.
 */
data class ScheduledTabUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    override val generalAlertDialog: GeneralAlertDialog? = null,
    val tabsData: Map<Int, Pair<Int, List<ScheduledRideUiModel>>> = defaultTabsData,
    val selectedTabIndex: Int = 0,
    val processingRideId: String? = null,
    val showFleetUpsell: Boolean = false,
    private val isFleetEntitlementMissing: Boolean = false,
    val hasFleet: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMoreData: Map<Int, Boolean> = mapOf(0 to false, 1 to false, 2 to false),
    val paginationCursors: Map<Int, String?> = mapOf(0 to null, 1 to null, 2 to null),
    val tabsLoaded: Map<Int, Boolean> = mapOf(0 to false, 1 to false, 2 to false),
) : BaseUiState
