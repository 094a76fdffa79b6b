/*
 * Draws the scheduled-rides tab from ScheduledTabUiState. When the upsell flag is set, it shows a
 * benefits pitch with one button. Otherwise it shows a tab row over a paged ride list and a create
 * button. Every click goes straight to a view-model method. The only view effect handled here
 * opens a URL in another app. The list asks for more data through a LaunchedEffect keyed on the
 * list position and paging flags. Cards get their text, status and action label from
 * ScheduledRideUiModel.
 */
package midanix.ridemeter.screens.scheduledtab

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.resolve

/**
 * Scheduled rides tab: the fleet upsell without Premium Fleet, otherwise the unclaimed, upcoming
 * and completed lists with their claim/start/complete actions and a button to create a ride.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduledTabScreen(navController: NavController) {
    // The context is used only to start the browsing intent for the onboarding URL.
    val context = LocalContext.current
    val viewModel = viewModel<ScheduledTabViewModel>(factory = ScheduledTabViewModel.Factory())

    // The handler is remembered per context, so BaseView gets the same lambda across
    // recompositions. Effects other than OpenFleetOnboardingUrl are ignored.
    val handleEffect = remember<suspend (BaseViewEffect) -> Unit>(context) {
        { effect ->
            if (effect is ScheduledTabViewEffects.OpenFleetOnboardingUrl) {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when this context is not an
                // Activity.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(effect.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }

    // Pull-to-refresh and the top bar come from BaseView. The floating action and the content both
    // read the same uiState.
    BaseView(
        testTag = "scheduled_tab_screen",
        viewModel = viewModel,
        navController = navController,
        isPullToRefreshEnabled = true,
        onViewEffect = handleEffect,
        topBar = { TopAppBar(title = { Text(stringResource(R.string.scheduled_rides)) }) },
        floatingAction = { uiState ->
            if (!uiState.showFleetUpsell) {
                // The create button is hidden while the upsell shows, so a ride can't be created
                // before the feature is turned on.
                FloatingActionButton(
                    onClick = viewModel::onCreateScheduledRideClicked,
                    modifier = Modifier.testTag("create_scheduled_ride_fab"),
                ) {
                    // The content description gives the icon-only button an accessible name.
                    Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.create_scheduled_ride_description))
                }
            }
        },
    ) { uiState ->
        if (uiState.showFleetUpsell) {
            // The upsell replaces the tabs completely, and its button calls the view model to turn
            // scheduled rides on.
            FleetUpsell(onTurnOnClicked = viewModel::onTurnOnScheduledRidesClicked)
        } else {
            // Tabs sit above the list for the selected tab, and only that one list is composed.
            Column(modifier = Modifier.fillMaxSize()) {
                // The highlighted tab comes from the state's selected index, not from the tab that
                // was tapped, so a tap shows only once the view model updates it.
                TabRow(selectedTabIndex = uiState.selectedTabIndex) {
                    // Sorting by key orders the tabs by index whatever the map's own order. Each
                    // tab's first value is its title resource, and its second is its rides.
                    uiState.tabsData.toSortedMap().forEach { (index, tab) ->
                        Tab(
                            selected = index == uiState.selectedTabIndex,
                            onClick = { viewModel.onTabSelected(index) },
                            modifier = Modifier.testTag("scheduled_tab_$index"),
                            text = { Text(stringResource(tab.first)) },
                        )
                    }
                }
                // The page is the selected index, which picks which tab's rides and test tag the
                // list uses.
                ScheduledRidesList(
                    uiState = uiState,
                    page = uiState.selectedTabIndex,
                    onRideClicked = viewModel::onRideClicked,
                    onRideActionClicked = viewModel::onRideActionClicked,
                    onLoadMoreRequested = viewModel::onLoadMoreRequested,
                )
            }
        }
    }
}

@Composable
private fun ScheduledRidesList(
    uiState: ScheduledTabUiState,
    page: Int,
    onRideClicked: (String) -> Unit,
    onRideActionClicked: (ScheduledRideUiModel) -> Unit,
    onLoadMoreRequested: (Int) -> Unit,
) {
    // A page with no entry in tabsData shows an empty list instead of failing.
    val rides = uiState.tabsData[page]?.second ?: emptyList()
    // A single list state is remembered here. Switching tabs keeps it, so the scroll position
    // carries over between tabs.
    val listState = rememberLazyListState()
    // A change in any key cancels the running loadMoreEffect and starts a new one with the current
    // list, flags and page.
    LaunchedEffect(listState, rides, uiState.hasMoreData, uiState.isLoadingMore, page) {
        loadMoreEffect(listState, rides, uiState, page, onLoadMoreRequested)
    }
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp).testTag("scheduled_rides_list_$page"),
    ) {
        // The leading spacer is a list item, so it scrolls with the cards.
        item { Spacer(modifier = Modifier.height(16.dp)) }
        // Ride ids are used as keys and must be unique within a page, or the list throws.
        items(rides, key = { it.id }) { ride ->
            ScheduledRideCard(
                ride = ride,
                isProcessing = uiState.processingRideId == ride.id,
                onClick = { onRideClicked(ride.id) },
                onActionClicked = { onRideActionClicked(ride) },
            )
            // The 8 dp gap after each card also follows the last one.
            Spacer(modifier = Modifier.height(8.dp))
        }
        // The spinner is added as a last item, so it shows only after scrolling to the end.
        if (uiState.isLoadingMore) {
            item {
                Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

@Composable
private fun ScheduledRideCard(
    ride: ScheduledRideUiModel,
    isProcessing: Boolean,
    onClick: () -> Unit,
    onActionClicked: () -> Unit,
) {
    // Tapping anywhere on the card opens the ride. The action button below handles its own tap
    // instead.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).testTag("scheduled_ride_${ride.id}")) {
        // One column holds the ride's name and fare, time, pickup, dropoff, optional estimate
        // line, and status with its action.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The name takes the spare width, and the fare keeps its natural width at the right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = ride.riderName.resolve(),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // The fare is shown as the already-formatted string.
                Text(text = ride.fareAmount, style = MaterialTheme.typography.titleMedium)
            }
            // Past-due rides show their time in the error colour.
            Text(
                text = ride.scheduledTime,
                color = if (ride.isPastDue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The pickup and dropoff lines each resolve their text and always show.
            Text(text = ride.pickupLocation.resolve(), style = MaterialTheme.typography.bodyMedium)
            Text(text = ride.dropoffLocation.resolve(), style = MaterialTheme.typography.bodyMedium)
            // Only the values that are present are joined. For example, "12 min" and "5 km" give
            // "12 min · 5 km", one value shows alone, and when both are null there is no line.
            listOfNotNull(ride.estimatedDuration, ride.estimatedDistance).takeIf { it.isNotEmpty() }?.let {
                Text(text = it.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            }
            // The status takes the spare width, which pushes any action button to the right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(ride.statusTextRes),
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.weight(1f),
                )
                // Copying the resource to a local lets the null check carry over to its use in
                // stringResource.
                val actionTextRes = ride.actionButtonTextRes
                // The button needs both the show flag and a label. Only the ride whose id matches
                // processingRideId has it disabled.
                if (ride.showActionButton && actionTextRes != null) {
                    Button(
                        onClick = onActionClicked,
                        enabled = !isProcessing,
                        modifier = Modifier.testTag("scheduled_ride_action_${ride.id}"),
                    ) {
                        Text(stringResource(actionTextRes))
                    }
                }
            }
        }
    }
}

/**
 * Shows three benefit rows above one full-width button that calls onTurnOnClicked.
 */
@Composable
private fun FleetUpsell(onTurnOnClicked: () -> Unit) {
    // The outer column centres its children and adds padding. The benefit rows get extra padding
    // of their own.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            FleetUpsellBenefitRow(Icons.Filled.Language, stringResource(R.string.scheduled_rides_fleet_upsell_benefit_discovery))
            FleetUpsellBenefitRow(Icons.Filled.CreditCard, stringResource(R.string.scheduled_rides_fleet_upsell_benefit_payments))
            FleetUpsellBenefitRow(Icons.Filled.Schedule, stringResource(R.string.scheduled_rides_fleet_upsell_benefit_time_savings))
        }
        // The test tag lets UI tests find and tap the upsell button.
        Button(onClick = onTurnOnClicked, modifier = Modifier.fillMaxWidth().testTag("scheduled_rides_fleet_upsell_cta")) {
            Text(text = stringResource(R.string.scheduled_rides_fleet_upsell_cta), fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Draws an icon with no content description, since the label beside it carries the meaning.
 */
@Composable
internal fun FleetUpsellBenefitRow(icon: ImageVector, label: String) {
    // The icon uses the primary colour, with a 16 dp gap before the label.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.width(16.dp))
        Text(text = label, style = MaterialTheme.typography.bodyLarge)
    }
}
