/*
 * The fee list screens of AddFeesToFareFragment and ManageFeesFragment (their lost
 * `unnamed.FeeLineItemListScreen`), written from those callers: the saved fee line items with the
 * view model's callbacks.
 */
package midanix.ridemeter.fees

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.models.FeeLineItem

/**
 * Every saved fee line item with a check box; the checked ones are the fare's fees.
 */
@Composable
fun FeeLineItemListScreen(viewModel: AddFeesToFareViewModel) {
    // The list is empty until the flow's first emission, so it can show blank briefly.
    val items by viewModel.getAllItems.collectAsState(initial = emptyList())
    // These are the fare's current fees. A row is checked when any of them has the same id, so
    // other fields are ignored in the match.
    val fareFees by viewModel.feeLineItems.collectAsState()
    // No onItemClick is passed, so rows here respond only through the check box, which reports the
    // new checked state.
    FeeLineItemList(
        title = stringResource(R.string.add_fees),
        items = items,
        onBack = viewModel::onBackPressed,
        onAdd = viewModel::onAddFeeLineItemClicked,
    ) { item ->
        Checkbox(
            checked = fareFees.any { it.id == item.id },
            onCheckedChange = { checked -> viewModel.onFeeItemCheckedChange(item, checked) },
        )
    }
}

/**
 * Every saved fee line item: a tap edits it, the bin deletes it.
 */
@Composable
fun FeeLineItemListScreen(viewModel: ManageFeesViewModel) {
    // Shows the same list, but a tap on a row edits it and a delete button replaces the check box;
    // no selection state is read.
    val items by viewModel.getAllItems.collectAsState(initial = emptyList())
    FeeLineItemList(
        title = stringResource(R.string.manage_fees),
        items = items,
        onBack = viewModel::onBackPressed,
        onAdd = viewModel::onAddFeeLineItemClicked,
        onItemClick = viewModel::onEditFeeLineItemClicked,
    ) { item ->
        IconButton(onClick = { viewModel.deleteFeeLineItem(item) }) {
            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete_fee))
        }
    }
}

/**
 * This is the layout both screens share: a top bar with back and add actions over a lazy list of
 * rows, each ending in the caller's trailing content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FeeLineItemList(
    title: String,
    items: List<FeeLineItem>,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onItemClick: ((FeeLineItem) -> Unit)? = null,
    trailing: @Composable (FeeLineItem) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.navigate_up))
                    }
                },
                actions = {
                    IconButton(onClick = onAdd) {
                        // Both screens connect this to their view model's onAddFeeLineItemClicked.
                        Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.add_fee))
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Rows are keyed by id, so ids must be unique in the list; the keys also let rows keep
            // their state when items move.
            items(items, key = { it.id }) { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (onItemClick != null) Modifier.clickable { onItemClick(item) } else Modifier)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight takes the leftover width, which pushes the amount and the
                    // trailing content to the end of the row.
                    Text(item.name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    // Each amount is formatted in the item's own currency, which may differ from
                    // row to row.
                    Text(
                        CurrencyUtil.formatAmount(item.unitAmount, item.currency),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // The trailing content is drawn last, so the check box or delete button sits
                    // at the far end of the row.
                    trailing(item)
                }
            }
        }
    }
}
