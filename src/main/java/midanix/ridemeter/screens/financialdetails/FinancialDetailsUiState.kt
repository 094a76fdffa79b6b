/*
 * Holds what the financial details screen shows: single optional entries for balances, earnings
 * and next payout, plus lists of recent payouts and bank accounts.
 */
package midanix.ridemeter.screens.financialdetails

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState

/**
 * With the defaults, the state counts as loaded (SUCCESS) yet has no data. A null entry or an
 * empty list means there is nothing to show for that item.
 */
data class FinancialDetailsUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    val availableBalance: ListItemState? = null,
    val pendingBalance: ListItemState? = null,
    val dailyEarnings: ListItemState? = null,
    val weeklyEarnings: ListItemState? = null,
    val monthlyEarnings: ListItemState? = null,
    val nextPayout: ListItemState? = null,
    val recentPayouts: List<ListItemState> = emptyList(),
    val bankAccounts: List<ListItemState> = emptyList(),
) : BaseUiState
