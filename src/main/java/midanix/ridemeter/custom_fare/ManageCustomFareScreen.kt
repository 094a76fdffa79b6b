/*
 * Shows the regular or fleet custom fares, chosen by isFleetFare, and supports selecting several
 * at once. A pair of fares and selected fares from the view model drives the rows, while the
 * selection flag drives the top bar and back handling. One-off view effects are handled as they
 * arrive, and the pro flag controls the banner and the fees card.
 */
package midanix.ridemeter.custom_fare

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Card
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import midanix.ridemeter.pro.InAppPurchaseUtil

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ManageCustomFareScreen(
  isFleetFare: Boolean,
  navHostController: NavHostController,
) {
  // The factory is built with isFleetFare, and checkNotNull throws its message when no owner is in
  // composition.
  val viewModel: ManageCustomFaresViewModel = viewModel(
    viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
      "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    },
    factory = ManageCustomFaresViewModel.Factory(isFleetFare),
  )

  val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
  val context = LocalContext.current
  // Starts as null until the first emission, so fares and selectedFaresSet are both null at first.
  val faresAndSelected by viewModel.selectedFares.collectAsState(initial = null)

  val fares = faresAndSelected?.first
  val selectedFaresSet = faresAndSelected?.second
  val isMultiSelecting by viewModel.isSelectingFares.collectAsState(initial = false)
  val isProUser by InAppPurchaseUtil.instance.isMeterProEnabled.collectAsState()

  // While multi-selecting, back only clears the selection; otherwise normal navigation applies.
  BackHandler(enabled = isMultiSelecting) {
    viewModel.clearSelectedFares()
  }

  // Keyed on Unit, so the collector starts once and keeps the values it first captured while
  // composed.
  LaunchedEffect(Unit) {
    viewModel.viewEffects.collect { effect ->
      handleViewEffect(effect, navHostController, context, isFleetFare, viewModel)
    }
  }

  Scaffold(
    modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
    topBar = {
      ManageCustomFareTopBar(isMultiSelecting, viewModel, navHostController, context)
    },
    content = { paddingValues ->
      Column(
        modifier = Modifier.padding(top = paddingValues.calculateTopPadding()),
      ) {
        LazyColumn(
          modifier = Modifier.weight(1f),
        ) {
          // Needs both a non-pro user and at least one fare.
          if (!isProUser && fares.isNullOrEmpty().not()) {
            item {
              ProUpgradeBanner(viewModel, context)
            }
          }

          // Null counts as empty, so this also shows before the first emission.
          if (fares.isNullOrEmpty()) {
            item {
              EmptyFaresMessage(viewModel, context)
            }
          }

          items(fares.orEmpty()) { fare ->
            FareRow(fare, viewModel, isMultiSelecting, selectedFaresSet)
          }
        }

        // The LazyColumn's weight takes the remaining height, so this card stays below the list
        // without scrolling.
        Card(
          modifier = Modifier
            .padding(horizontal = 16.dp)
            .clickable { viewModel.onManageFeesClicked() },
        ) {
          ManageFeesCardContent(isProUser)
        }
      }
    },
  )
}
