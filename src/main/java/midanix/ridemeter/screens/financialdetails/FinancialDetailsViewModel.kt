/*
 * Turns the repository's payment-account financial data into list-item UI state for a details
 * screen. On construction it starts collecting profileRepository.stripeFinancialInfo and, in a
 * second coroutine, asks the repository to fetch. Each emitted response goes through
 * loadFinancialData, which either marks the screen as failed or calls the private builders and
 * writes every section in one state update. retryAction only repeats the fetch, so state changes
 * come solely from what the collected stream emits. The nested Factory supplies the shared
 * ProfileRepository instance.
 */
package midanix.ridemeter.screens.financialdetails

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.common.util.DateFormatUtil
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemTrailingContent

class FinancialDetailsViewModel(
    private val profileRepository: ProfileRepository
) : BaseViewModel<FinancialDetailsUiState>(
    initialState = FinancialDetailsUiState()
) {
    
    override val testTag = "financial_details"
    
    /**
     * The collection and the fetch run as separate launches; if the fetch followed collect in the
     * same coroutine, it would not start until collection ended. Both are tied to viewModelScope
     * and stop when the view model is cleared.
     */
    init {
        // Subscribe to financial info updates from the repository
        viewModelScope.launch {
            profileRepository.stripeFinancialInfo.collect { stripeResponse ->
                loadFinancialData(stripeResponse)
            }
        }
        
        // Trigger initial data fetch
        viewModelScope.launch {
            profileRepository.fetchStripeFinancialInfo()
        }
    }
    
    /**
     * Returns without touching UI state itself; any result reaches the screen only through the
     * collector started in init.
     */
    override suspend fun retryAction() {
        profileRepository.fetchStripeFinancialInfo()
    }
    
    private fun loadFinancialData(stripeResponse: ApiService.StripeFinancialInfoResponse?) {
        // The comparison with false means a null stripePaymentsAvailable counts as available, so
        // only a null response or an explicit false sets ERROR.
        if (stripeResponse == null || stripeResponse.stripePaymentsAvailable == false) {
            updateUiState { it.copy(primaryLoadingState = LoadingState.ERROR) }
            return
        }
        
        // Get currency from available balance for formatting
        val currency = stripeResponse.balance?.available?.firstOrNull()?.currency
        val totalAvailableBalanceFormatted = currency?.let { 
            CurrencyAmount(0L, it).format() 
        } ?: ""
        
        // Every section is replaced at once, and builders return null or an empty list where the
        // response lacks that part, so earlier values from a previous response do not linger.
        updateUiState { currentState ->
            currentState.copy(
                primaryLoadingState = LoadingState.SUCCESS,
                availableBalance = buildBalanceItem(
                    stripeResponse, 
                    "available", 
                    R.string.available
                ),
                pendingBalance = buildBalanceItem(
                    stripeResponse, 
                    "pending", 
                    R.string.pending
                ),
                dailyEarnings = buildEarningsItem(
                    stripeResponse, 
                    "daily", 
                    R.string.today,
                    currency, 
                    totalAvailableBalanceFormatted
                ),
                weeklyEarnings = buildEarningsItem(
                    stripeResponse, 
                    "weekly", 
                    R.string.this_week,
                    currency, 
                    totalAvailableBalanceFormatted
                ),
                monthlyEarnings = buildEarningsItem(
                    stripeResponse, 
                    "monthly", 
                    R.string.this_month,
                    currency, 
                    totalAvailableBalanceFormatted
                ),
                nextPayout = buildNextPayoutItem(stripeResponse),
                recentPayouts = buildRecentPayoutItems(stripeResponse),
                bankAccounts = buildBankAccountItems(stripeResponse)
            )
        }
    }
    
    private fun buildBalanceItem(
        stripeResponse: ApiService.StripeFinancialInfoResponse,
        balanceType: String,
        labelResource: Int
    ): ListItemState? {
        // Any balanceType other than "available" reads the pending list.
        val balances = if (balanceType == "available") 
            stripeResponse.balance?.available 
        else 
            stripeResponse.balance?.pending
            
        // Only the first balance entry is shown; an absent or empty list yields no item.
        val balance = balances?.firstOrNull() ?: return null
        val formatted = CurrencyAmount(balance.amount, balance.currency).format()
        
        return ListItemState(
            testTag = "${balanceType}_balance",
            headlineText = StringWrapper.fromResource(labelResource),
            trailingContent = ListItemTrailingContent.Chip.fromString(text = formatted)
        )
    }
    
    private fun buildEarningsItem(
        stripeResponse: ApiService.StripeFinancialInfoResponse,
        timeframe: String,
        labelResource: Int,
        currency: String?,
        totalAvailableBalanceFormatted: String
    ): ListItemState? {
        // An unknown timeframe or missing earnings data yields null, so that row gets no item.
        val earnings = when (timeframe) {
            "daily" -> stripeResponse.transactions?.earnings?.daily
            "weekly" -> stripeResponse.transactions?.earnings?.weekly
            "monthly" -> stripeResponse.transactions?.earnings?.monthly
            else -> null
        } ?: return null
        
        // Get currency from transactions if available, otherwise fall back to the balance currency
        val earningsCurrency = earnings.transactions?.firstOrNull()?.currency ?: currency
        val formatted = earningsCurrency?.let { 
            CurrencyAmount(earnings.total, it).format() 
        } ?: totalAvailableBalanceFormatted
        
        // Supporting text appears only for a non-empty transaction list; three transactions pass 3
        // as the format argument of number_transactions.
        val supportingText = earnings.transactions?.takeIf { it.isNotEmpty() }?.let { 
            StringWrapper.fromResource(R.string.number_transactions, it.size)
        }
        
        return ListItemState(
            testTag = "${timeframe}_earnings",
            headlineText = StringWrapper.fromResource(labelResource),
            supportingText = supportingText,
            trailingContent = ListItemTrailingContent.Chip.fromString(text = formatted)
        )
    }
    
    private fun buildNextPayoutItem(stripeResponse: ApiService.StripeFinancialInfoResponse): ListItemState? {
        val upcomingPayout = stripeResponse.payouts?.nextPayout ?: return null
        
        // arrivalDate is multiplied by 1000 below, so it is treated as seconds and handed to
        // formatTimestamp in milliseconds, e.g. 60 becomes 60000.
        val formattedAmount = CurrencyAmount(upcomingPayout.amount, upcomingPayout.currency).format()
        
        return ListItemState(
            testTag = "next_payout",
            headlineText = StringWrapper.fromResource(R.string.next_scheduled_payout),
            supportingText = StringWrapper.fromString(DateFormatUtil.formatTimestamp(upcomingPayout.arrivalDate * 1000)),
            trailingContent = ListItemTrailingContent.Chip.fromString(text = formattedAmount)
        )
    }
    
    private fun buildRecentPayoutItems(stripeResponse: ApiService.StripeFinancialInfoResponse): List<ListItemState> {
        // Test tags follow list position, so the first payout is tagged "recent_payout_0". The
        // headline shows the raw status string from the response, not a string resource. A missing
        // list gives no rows.
        return stripeResponse.payouts?.recent?.mapIndexed { index, payout ->
            val formattedAmount = CurrencyAmount(payout.amount, payout.currency).format()
            
            ListItemState(
                testTag = "recent_payout_$index",
                headlineText = StringWrapper.fromString(payout.status),
                supportingText = StringWrapper.fromString(DateFormatUtil.formatTimestamp(payout.arrivalDate * 1000)),
                trailingContent = ListItemTrailingContent.Chip.fromString(text = formattedAmount)
            )
        } ?: emptyList()
    }
    
    private fun buildBankAccountItems(stripeResponse: ApiService.StripeFinancialInfoResponse): List<ListItemState> {
        // Only the last four digits are shown, behind four asterisks, so a last4 of "1234"
        // displays as "****1234". Bank rows carry no trailing chip.
        return stripeResponse.bankAccounts?.mapIndexed { index, bankAccount ->
            ListItemState(
                testTag = "bank_account_$index",
                headlineText = StringWrapper.fromString(bankAccount.bankName),
                supportingText = StringWrapper.fromString("****${bankAccount.last4}"),
                trailingContent = null
            )
        } ?: emptyList()
    }
    
    /**
     * create ignores modelClass and always builds a FinancialDetailsViewModel, so this factory
     * suits only requests for that class. Any other class fails when the caller uses the unchecked
     * cast result.
     */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return FinancialDetailsViewModel(
                ProfileRepository.getInstance()
            ) as T
        }
    }
}
