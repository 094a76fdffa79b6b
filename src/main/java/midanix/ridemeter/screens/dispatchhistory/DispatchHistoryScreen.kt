/*
 * Shows a paged list of past dispatches and turns the view model's navigation effect into a route
 * change. DispatchHistoryScreen gets the view model, collects its paging flow into
 * LazyPagingItems, and passes them with BaseView's UI state to DispatchHistorySuccessContent. A
 * tap on a row goes to the view model through onDispatchClicked, and the
 * NavigateToDispatchDetailScreen effect is handled here. A remote config flag chooses between
 * UserNavigationRepository and the root controller for that navigation. The list also watches its
 * scroll position and asks the view model for more data near the end.
 */
package midanix.ridemeter.screens.dispatchhistory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemContentType
import androidx.paging.compose.itemKey
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import midanix.ridemeter.FullScreenRoute
import midanix.ridemeter.IncomingDispatchScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.common.util.DateUtil
import midanix.ridemeter.repository.RemoteConfigRepository
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.nav.UserNavigationRepository
import midanix.ridemeter.screens.base.nav.ViewAction

@Composable
fun DispatchHistoryScreen(rootNavController: NavHostController, navHostController: NavHostController) {
    val viewModel = viewModel<DispatchHistoryViewModel>(factory = DispatchHistoryViewModel.Factory())
    // Collecting here keeps the paging items tied to this composition, and the same items object
    // feeds the list's count, keys and content types.
    val historyItems = viewModel.dispatchHistory.collectAsLazyPagingItems();

    val coroutineScope = rememberCoroutineScope()

    BaseView(
        testTag = "dispatch_history_screen",
        viewModel = viewModel,
        navController = navHostController,
        onViewEffect = { effect ->
            when (effect) {
                is DispatchHistoryViewEffects.NavigateToDispatchDetailScreen -> {
                    // The flag is read again on each effect, so a changed config value takes
                    // effect on the next tap without recomposing the screen.
                    val newUserNavigationRepository =
                        RemoteConfigRepository.getInstance().getBoolean("android_enable_user_navigation_repository")
                    if (newUserNavigationRepository) {
                        // The call runs in the composition's coroutine scope, so it is cancelled
                        // if the screen leaves composition before it finishes.
                        coroutineScope.launch {
                            UserNavigationRepository.getInstance().setViewAction(
                                ViewAction.NavigateToRoute(
                                    route = FullScreenRoute,
                                    clearBackStack = true,
                                    launchSingleTop = true,
                                    restoreState = false
                                )
                            )
                        }

                    } else {
                        // This path pushes the incoming dispatch route, carrying the clicked
                        // dispatch id, onto the root controller rather than the nested one.
                        rootNavController.navigate(
                            IncomingDispatchScreenRoute(
                                effect.dispatchId
                            )
                        )
                    }
                }

            }
        },
        topBar = {
            Text(text = stringResource(R.string.dispatch_history))
        }
    ) { uiState ->
        DispatchHistorySuccessContent(historyItems, uiState, viewModel) { viewModel.onDispatchClicked(it) }
    }

}

@Composable
private fun DispatchHistorySuccessContent(
    items: LazyPagingItems<DispatchHistoryListModel>,
    uiState: DispatchHistoryUiState,
    viewModel: DispatchHistoryViewModel,
    onDispatchClicked: (DispatchHistoryListModel) -> Unit
) {
    // Remembered so the scroll position survives recomposition; it is also the LaunchedEffect key,
    // so the collector restarts only if the state object changes.
    val listState = rememberLazyListState()

    // Ask for the next page once the last visible item is within three of the end.
    LaunchedEffect(listState) {
        // Re-evaluated whenever layoutInfo changes. With 20 items and index 17 last visible, 17 >=
        // 17 gives true. An empty list gives 0 >= -3, which is also true.
        snapshotFlow {
            val totalItems = listState.layoutInfo.totalItemsCount
            val lastIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val buffer = 3
            lastIndex >= totalItems - buffer
        }
            .distinctUntilChanged()
            .collect {
                // Because of distinctUntilChanged, only a change to true triggers loading. Staying
                // near the end does not repeat the call, but scrolling away and back does.
                if (it) {
                    viewModel.maybeLoadMore()
                }
            }
    }
    LazyColumn(
        modifier = Modifier.padding(horizontal = 16.dp),
        state = listState,
    ) {
        // checkNotNull throws if get returns null for an index, as Paging does for placeholders.
        items(
            count = items.itemCount,
            key = items.itemKey(),
            contentType = items.itemContentType()
        ) { index ->
            DispatchRow(checkNotNull(items.get(index)), onDispatchClicked)
        }
        // The spinner is an extra list item and counts toward totalItemsCount, so it moves the
        // near-end threshold by one while it shows.
        if (uiState.isLoadingMore) {
            item {
                CircularProgressIndicator()
            }
        }
    }
}

@Composable
fun DispatchRow(dispatchListModel: DispatchHistoryListModel, onDispatchClicked: (DispatchHistoryListModel) -> Unit) {
    // Padding comes before clickable, so only the area inside the 16dp padding reacts to taps.
    Row(
        modifier = Modifier
            .padding(16.dp)
            .clickable {
                onDispatchClicked(dispatchListModel)
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = dispatchListModel.icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface
        )

        // Weight 1 gives the text column all the leftover width, which pushes the timestamp to the
        // row's end.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = dispatchListModel.userTitle,
                color = if (dispatchListModel.colorTitleAsError) {
                    MaterialTheme.colorScheme.error
                } else {
                    // Unspecified falls back to the inherited content color.
                    Color.Unspecified
                }
            )
            Text(
                text = stringResource(
                    R.string.dispatch_location_details,
                    dispatchListModel.locationName,
                    dispatchListModel.locationAddress
                ),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The expiration time in milliseconds is formatted by DateUtil using the current context.
        Text(
            text = DateUtil.timeStampInMillisToText(
                LocalContext.current,
                dispatchListModel.expirationTimeStampMs
            ), textAlign = TextAlign.End
        )
    }
}
