/*
 * Shows the trip history as a scrolling list inside BaseView, with a top app bar and an optional
 * banner ad below the list. The view model supplies a state to both the top bar and the body. The
 * bar's export, delete and web page buttons appear only when their state entries are non-null.
 * Composing the last list item asks the view model for more trips.
 */
package midanix.ridemeter.screens.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.BannerAd
import midanix.ridemeter.screens.base.BackNavigationIcon
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonFromState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemFromState

/**
 * TopAppBar and enterAlwaysScrollBehavior are experimental Material3 APIs, so the opt-in is
 * required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryListScreen(navHostController: NavHostController) {
  // The factory builds the view model, and viewModel() returns the same instance across
  // recompositions for the current owner.
  val viewModel = viewModel<HistoryListViewModel>(factory = HistoryListViewModel.Factory())
  BaseView(
    testTag = "history_list_screen",
    navController = navHostController,
    viewModel = viewModel,
    topBar = { state ->
      val scrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior()
      TopAppBar(
        title = { Text(stringResource(R.string.history)) },
        navigationIcon = { BackNavigationIcon(viewModel) },
        actions = {
          state.exportHistoryButton?.let { IconButtonFromState(it) }
          state.deleteTripsButton?.let { IconButtonFromState(it) }
          state.tripWebPageButton?.let { IconButtonFromState(it) }
        },
        scrollBehavior = scrollBehavior
      )
    }
  ) { state ->
    Column(
      modifier =
        Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // weight(1f) gives the list all height left in the Column, keeping the banner pinned
      // underneath.
      LazyColumn(
        modifier = Modifier.fillMaxWidth().weight(1f).testTag("history_trips_list"),
      ) {
        // Items are keyed by index. With 20 trips, composing index 19 triggers the load, and an
        // empty list never triggers it.
        items(state.tripListItems.size) { i ->
          val tripItem = state.tripListItems[i]
          // Reaching the last item asks the view model for the next page
          if (i == state.tripListItems.size - 1) {
            // This runs whenever the last item is composed, so it can repeat on recomposition.
            viewModel.maybeLoadMoreFromUI()
          }
          ListItemFromState(tripItem)
        }
      }
      // The ad is added only while the state flag is true.
      if (state.isBannerAdVisible) {
        BannerAd("ca-app-pub-0000000000000000/0000000000")
      }
    }
  }
}
