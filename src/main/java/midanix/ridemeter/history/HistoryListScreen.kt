/*
 * Displays the ride history screen in Compose, turning several flows into state: trips, selected
 * trips, currency, sign-in status and loading flags. On first composition it queries purchases,
 * may show the rating prompt, may load an ad and asks the view model for more trips. A delete
 * confirmation dialog appears whenever the view model's flag is set, and its buttons call back
 * into the view model. Below the top bar, a pull-to-refresh list fills the space above an optional
 * banner ad.
 */
package midanix.ridemeter.history

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.auth
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.flow.map
import midanix.ridemeter.R
import midanix.ridemeter.ads.AdsRepository
import midanix.ridemeter.billing.BillingManager
import midanix.ridemeter.ratings.RatingDialog
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.common.composable.BannerAd
import midanix.ridemeter.select_currency.CurrencyRepository
import midanix.ridemeter.viewmodel.BaseViewModelFactory

/**
 * Built once and kept as a top-level value so every list row shares one medium-style, localized
 * date-time formatter instead of creating its own.
 */
internal val dateFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryListScreen(navHostController: NavHostController) {
    // The view model is scoped to the nearest ViewModelStoreOwner, so trips, selection and loading
    // state survive recomposition.
    val application = LocalContext.current.applicationContext as Application
    val viewModel = viewModel<HistoryListViewModel>(factory = BaseViewModelFactory {
        HistoryListViewModel(application, TripRepository.getInstance(), SupabaseRealtimeRepository.instance)
    })
    // With enter-always behavior the bar hides while the list scrolls up and comes back on any
    // downward scroll; the Scaffold's nestedScroll modifier feeds it the scroll events.
    val topAppBarScrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior()
    val context = LocalContext.current
    val shouldDisableAds by SubscriptionRepository.instance.shouldDisableAdsFlow.collectAsState()
    // Starts as an empty list, so the first frame draws no rows before the view model's flow
    // emits.
    val trips by viewModel.tripsFlow.collectAsState(initial = listOf())
    val selectedTrips by viewModel.selectedTrips.map { it.second }.collectAsState(initial = setOf())
    // Reads the state's value directly instead of delegating; any currency change still triggers
    // recomposition.
    val currencyCode = CurrencyRepository.getInstance(application).currency.collectAsState().value.currencyCode
    // Maps the auth session status to a boolean that starts as false, so the refresh button stays
    // hidden until an authenticated session is seen.
    val isSignedIn by SupabaseRealtimeRepository.instance
        .supabase.auth.sessionStatus.map { it is SessionStatus.Authenticated }.collectAsState(
            initial = false
        )
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // One spinner covers both a user-requested refresh and a background load.
    val displayLoading = isRefreshing || isLoading
    val shouldShowDialog = viewModel.shouldShowDeleteDialog
    val pullToRefreshState = rememberPullToRefreshState()
    // Keyed on Unit, so this block runs once when the screen enters composition, and the empty
    // onDispose undoes nothing. The cast requires the host context to be an AppCompatActivity.
    DisposableEffect(Unit) {
        BillingManager.instance.queryPurchases(context)
        RatingDialog.maybeShowRatingDialog(context as AppCompatActivity, context.packageManager)
        AdsRepository.getInstance(application).maybeLoadAd()
        viewModel.maybeLoadMore()
        onDispose { }
    }

    if (shouldShowDialog) {
        // Only collected while the dialog shows, and its size fills the count placeholder in both
        // the title and the message.
        val numberOfSelectedItems = viewModel.selectedTrips.map { it.second }.collectAsState(initial = setOf()).value.size
        AlertDialog(
            onDismissRequest = { viewModel.dismissDeleteDialog() },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteSelectedTrips(context) }) {
                    Text(
                        text = stringResource(R.string.delete),
                    )
                }
            },
            dismissButton =
            {
                TextButton(
                    onClick = {
                        viewModel.dismissDeleteDialog()
                    },
                ) {
                    Text(
                        text = stringResource(id = R.string.cancel),
                    )
                }
            },
            title = {
                Text(text = stringResource(id = R.string.delete_x_rides, numberOfSelectedItems))
            },
            text = {
                Text(text = stringResource(id = R.string.delete_x_rides_history_message, numberOfSelectedItems))
            },
        )
    }

    // Collects view effects with an empty body, so they are consumed but cause no action here, and
    // only for as long as the screen is composed.
    LaunchedEffect(Unit) {
        viewModel.viewEffects.collect { }
    }

    Scaffold(
        modifier = Modifier.nestedScroll(topAppBarScrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = {
                    Text(text = stringResource(R.string.history))
                },
                actions = {
                    if (isSignedIn) {
                        // Offered only to signed-in users; pull-to-refresh below calls the same
                        // refresh without that check.
                        IconButton(onClick = { viewModel.refresh() }) {
                            Icon(imageVector = Icons.Filled.Refresh, contentDescription = null)
                        }
                    }
                },
                scrollBehavior = topAppBarScrollBehavior,
            )
        },
    ) { contentPadding ->
        Column(
            modifier =
            Modifier
                .fillMaxSize()
                .padding(
                    start = 16.dp,
                    top = contentPadding.calculateTopPadding(),
                    end = 16.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A weight of 1 gives the list all remaining column height, which keeps the banner
            // pinned at the bottom.
            PullToRefreshBox(
                isRefreshing = displayLoading,
                onRefresh = { viewModel.refresh() },
                modifier = Modifier.weight(1f),
                state = pullToRefreshState,
            ) {
                HistoryList(trips, currencyCode, context, viewModel, selectedTrips)
            }
            // Purchase state can remove the banner; the list then takes its space.
            if (!shouldDisableAds) {
                BannerAd(adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            }
        }
    }
}
