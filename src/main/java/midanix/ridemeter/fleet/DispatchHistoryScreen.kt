/*
 * Shows a paged list of dispatches, each row marked as outgoing or incoming and as accepted or
 * not, with a back button in a top bar. DispatchHistoryScreen reads the paging flow, loading flag
 * and current profile from DispatchHistoryViewModel and passes them into the stateless
 * DispatchHistoryScreenImpl. The impl watches scroll position and calls maybeLoadMore near the end
 * of the list. Each DispatchRow decides its direction by comparing the profile id with the
 * dispatcher id, and sends row clicks back to the view model with that direction.
 */
package midanix.ridemeter.fleet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallMissedOutgoing
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemContentType
import androidx.paging.compose.itemKey

import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService.DispatchResponseBody
import midanix.ridemeter.compose.ComposeUtil
import midanix.ridemeter.models.Profile
import midanix.ridemeter.utils.DateUtil

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DispatchHistoryScreenImpl(
  dispatchHistory: LazyPagingItems<DispatchResponseBody>,
  profile: Profile?,
  isLoading: Boolean,
  maybeLoadMore: () -> Unit,
  onBackPressed: () -> Unit,
  onDispatchClicked: (DispatchResponseBody, Boolean) -> Unit
) {
  checkNotNull(dispatchHistory)

  val lazyListState = rememberLazyListState()

  // True once the last visible item is within 6 items of the end of the list.
  val shouldStartPaginate = remember {
    derivedStateOf {
      // With no visible items the index falls back to -9, so an empty list never asks for more:
      // with totalItemsCount 0 the test is -9 >= -6, which is false. With 20 items and the last
      // visible index at 14, the test is 14 >= 14, which is true.
      val lastVisibleItemIndex = (lazyListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -9)
      lastVisibleItemIndex >= (lazyListState.layoutInfo.totalItemsCount - 6)

    }
  }

  // Keyed on the boolean, so the effect reruns only when it flips. maybeLoadMore is called once
  // each time the list scrolls into the last six items, not on every scroll frame, and again only
  // after it has left that zone and come back.
  LaunchedEffect(key1 = shouldStartPaginate.value) {
    if (shouldStartPaginate.value)
      maybeLoadMore()
  }

  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text("Dispatch History") },
        navigationIcon = {
          IconButton(onClick = { onBackPressed() },
            content = { Icon(Icons.Default.ArrowBack, contentDescription = "Back") })
        },
      )
    },
  ) { paddingValues ->
    LazyColumn(
      state = lazyListState, modifier = Modifier.padding(paddingValues)
        ) {
      items(
        count = dispatchHistory.itemCount,
        key = dispatchHistory.itemKey(),
        contentType = dispatchHistory.itemContentType()
      ) {
        // Indexing LazyPagingItems also signals item access to Paging. A null item at this index
        // makes checkNotNull throw IllegalStateException.
        DispatchRow(checkNotNull(dispatchHistory[it]), profile, onDispatchClicked)
      }
      // The spinner is an extra list item, so while loading it adds one to totalItemsCount used by
      // the pagination check.
      if (isLoading) {
        item {
          CircularProgressIndicator()
        }
      }

    }
  }
}

@Composable
fun DispatchHistoryScreen(viewModel: DispatchHistoryViewModel) {
  // Until the flow emits, the screen treats itself as loading.
  val isLoading by viewModel.isLoading.collectAsState(true)
  DispatchHistoryScreenImpl(
    dispatchHistory = viewModel.dispatchHistory.collectAsLazyPagingItems(),
    profile = viewModel.currentUser.collectAsState().value,
    isLoading = isLoading,
    maybeLoadMore = { viewModel.maybeLoadMore() },
    onBackPressed = { viewModel.onBackPressed() },
    onDispatchClicked = { dispatch, isOutgoingDispatch -> viewModel.onDispatchClicked(dispatch, isOutgoingDispatch) })
}

@Composable
fun DispatchRow(
  dispatchResponseBody: DispatchResponseBody,
  profile: Profile?,
  onDispatchClicked: (DispatchResponseBody, Boolean) -> Unit) {
  // A dispatch counts as outgoing when the current user sent it. With a null profile, null is
  // compared against dispatcher_user_id.
  val isOutgoingDispatch = profile?.id == dispatchResponseBody.dispatch.dispatcher_user_id
  val dispatch = dispatchResponseBody.dispatch
  Row(modifier = Modifier
    .padding(16.dp)
    .clickable { onDispatchClicked(dispatchResponseBody, isOutgoingDispatch) }, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    // There are four icon cases: outgoing accepted or not accepted, and incoming accepted or not
    // accepted.
    Icon(
      imageVector = when {
        isOutgoingDispatch -> when {
          dispatch.target_accepted_dispatch -> Icons.Default.CallMade
          else -> Icons.Default.CallMissedOutgoing
        }

        else -> when {
          dispatch.target_accepted_dispatch -> Icons.Default.CallReceived
          else -> Icons.Default.CallMissed
        }
      },
      contentDescription = null,
    )
    // weight(1F) gives the text column the leftover width, which pushes the timestamp to the row's
    // end.
    Column(modifier = Modifier.weight(1F), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // With no profile the name is an empty string. Otherwise full_name is used, falling back to
      // email when full_name is null.
      Text(
        modifier = Modifier.padding(horizontal = 16.dp),
        // The other party: the target of an outgoing dispatch, the dispatcher of an incoming one.
        text = profile?.let { (if (isOutgoingDispatch) dispatchResponseBody.target_user else dispatchResponseBody.dispatcher_user).run { full_name ?: email } } ?: "",
        color = when {
          // Only incoming dispatches that were not accepted get the error color.
          isOutgoingDispatch -> when {
            dispatch.target_accepted_dispatch -> Color.Unspecified
            else -> Color.Unspecified
          }
          else -> when {
            dispatch.target_accepted_dispatch -> Color.Unspecified
            else -> ComposeUtil.getColor(R.attr.colorError)
          }
        }
      )
      // The location name and address are joined with a single space.
      Text(
        modifier = Modifier.padding(horizontal = 16.dp),
        text = dispatch.dispatch_location.name + ' ' + dispatch.dispatch_location.address,
        style = MaterialTheme.typography.bodySmall)
    }
    // The row shows the dispatch's expiration time stamp in milliseconds, turned into text by
    // DateUtil using the current Context.
    Text(
      textAlign = TextAlign.End,
      text = DateUtil.timeStampInMillisToText(
        LocalContext.current, dispatch.expiration_time_stamp_ms))
  }
}
