/*
 * Defines three composable lambdas for the financial details screen: a title, an error view with
 * an optional retry button, and the main content list. The content lambda takes a
 * FinancialDetailsUiState and builds a LazyColumn of four sections, each under a pinned header.
 * Every row is drawn by ListItemFromState, so the state already holds ready-to-show item data. The
 * lambdas keep no state of their own, because the caller passes in both the UI state and the retry
 * callback.
 */
package midanix.ridemeter.screens.financialdetails

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemFromState

@Suppress("LongParameterList")
@OptIn(ExperimentalFoundationApi::class)
object ComposableSingletonsFinancialDetailsScreenKt {
    internal val titleLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.financial_details))
    }

    /**
     * The String argument is ignored, so the screen always shows the same fixed error text
     * whatever message is passed in.
     */
    internal val actionLambda: @Composable (String, (() -> Unit)?) -> Unit = { _, retry ->
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one at the end both have weight 1f, so they split the leftover
            // height equally and center the text and button vertically. Removing either one pushes
            // the content against an edge.
            Spacer(modifier = Modifier.weight(1f))

            Text(
                text = stringResource(R.string.unable_to_load_financial_info),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp),
            )

            // When the caller passes a null retry callback, only the error text is shown and there
            // is no button.
            if (retry != null) {
                Button(onClick = retry, modifier = Modifier.padding(top = 8.dp)) {
                    Text(stringResource(R.string.retry))
                }
            }

            Spacer(modifier = Modifier.weight(1f))
        }
    }

    internal val contentLambda: @Composable (FinancialDetailsUiState) -> Unit = { state ->
        LazyColumn {
            // Account balances section
            stickyHeader {
                // The opaque surface background keeps rows that scroll under the pinned header
                // from showing through it. The other three headers use the same styling.
                Text(
                    text = stringResource(R.string.account_balance),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(16.dp),
                )
            }

            // Null fields add no row, but the section header is still added, so a section whose
            // fields are all null shows just its header.
            state.availableBalance?.let {
                item {
                    ListItemFromState(it)
                }
            }

            state.pendingBalance?.let {
                item {
                    ListItemFromState(it)
                }
            }

            // Earnings section
            stickyHeader {
                Text(
                    text = stringResource(R.string.earnings),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(16.dp),
                )
            }

            state.dailyEarnings?.let {
                item {
                    ListItemFromState(it)
                }
            }

            state.weeklyEarnings?.let {
                item {
                    ListItemFromState(it)
                }
            }

            state.monthlyEarnings?.let {
                item {
                    ListItemFromState(it)
                }
            }

            // Payouts section
            stickyHeader {
                Text(
                    text = stringResource(R.string.recent_payouts),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(16.dp),
                )
            }

            // The next payout, if present, is placed before the list of recent payouts under the
            // same header.
            state.nextPayout?.let {
                item {
                    ListItemFromState(it)
                }
            }

            // Each payout becomes its own lazy item with no key, so items are identified only by
            // their position. An empty list leaves the header with no rows beneath it.
            for (payout in state.recentPayouts) {
                item {
                    ListItemFromState(payout)
                }
            }

            // Bank accounts section
            stickyHeader {
                Text(
                    text = stringResource(R.string.bank_accounts),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(16.dp),
                )
            }

            // Bank accounts follow the same pattern as the payouts, one item per entry in list
            // order.
            for (account in state.bankAccounts) {
                item {
                    ListItemFromState(account)
                }
            }
        }
    }
}
