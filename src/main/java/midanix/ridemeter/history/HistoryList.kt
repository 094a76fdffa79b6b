package midanix.ridemeter.history

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Currency
import midanix.ridemeter.common.util.Utils
import midanix.ridemeter.models.Trip
import midanix.ridemeter.utils.CostUtils
import midanix.ridemeter.utils.SharedPreferencesUtils

/**
 * One row per trip: start time (startDate is epoch seconds), fare name and duration, and the total
 * in the user's currency. A tap opens the trip, a long press selects it; reaching the last row asks
 * the view model for the next page.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HistoryList(
    trips: List<Trip>,
    currencyCode: String,
    context: Context,
    viewModel: HistoryListViewModel,
    selectedTrips: Set<Trip>,
) {
    val isMinimumFareEnabled = remember { SharedPreferencesUtils.getMinimumFareEnabled(context) }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        itemsIndexed(trips) { index, trip ->
            if (index == trips.size - 1) {
                LaunchedEffect(trips.size) { viewModel.maybeLoadMore() }
            }
            val date = LocalDateTime.ofInstant(Instant.ofEpochSecond(trip.startDate), ZoneId.systemDefault())
                .format(dateFormatter)
            val duration = Utils.formatSeconds(CostUtils.getSeconds(trip.startDate, trip.endDate))
            ListItem(
                modifier = Modifier.combinedClickable(
                    onClick = { viewModel.onHistoryItemClicked(trip) },
                    onLongClick = { viewModel.onTripLongPressed(trip) },
                ),
                leadingContent = if (selectedTrips.isEmpty()) null else {
                    { Checkbox(checked = trip in selectedTrips, onCheckedChange = { viewModel.onTripLongPressed(trip) }) }
                },
                headlineContent = { Text(date) },
                supportingContent = { Text("${trip.fareInfo?.displayName.orEmpty()} - $duration") },
                trailingContent = trip.fareInfo?.let {
                    {
                        val total = CostUtils.getCost(trip, isMinimumFareEnabled).totalCost
                        Text(Utils.formatCurrency(total, Currency.getInstance(currencyCode)))
                    }
                },
            )
        }
    }
}
