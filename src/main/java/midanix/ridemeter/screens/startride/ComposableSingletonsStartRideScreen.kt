/*
 * Holds three composable lambdas that each draw one slot of the start ride screen from a
 * StartRideUiState. The top bar shows the title, two icon-button actions and an optional tab row;
 * the content is a padded, centered column of optional buttons, usage text and a banner ad; the
 * last lambda draws an optional floating action button. The lambdas keep no state of their own and
 * read only the state passed in, so the caller supplies a fresh StartRideUiState to change what
 * they draw.
 */
package midanix.ridemeter.screens.startride

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import midanix.ridemeter.common.composable.BannerAd
import midanix.ridemeter.screens.base.uistate.resolve
import midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState
import midanix.ridemeter.screens.base.uistate.component.fab.FabFromState
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonFromState
import midanix.ridemeter.screens.base.uistate.component.tabrow.TabRowFromState

/**
 * Shared composable lambdas for the start ride screen: top bar, content and floating action button.
 */
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsStartRideScreen {
  internal val startRideTopBarLambda: @Composable (StartRideUiState) -> Unit =
    { uiState: StartRideUiState ->
      Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // TopAppBar is the experimental Material 3 API, which is why the object carries the OptIn
        // annotation.
        TopAppBar(
          title = { Text(text = uiState.topBarTitle.resolve()) },
          actions = {
            IconButtonFromState(uiState.historyIconButton)
            IconButtonFromState(uiState.qrCodeIconButton)
          },
        )
        // The tab row is drawn under the app bar only when the state carries one; a null value
        // leaves just the bar.
        uiState.rideServiceTabRow?.let { TabRowFromState(it) }
      }
    }

  internal val startRideContentLambda: @Composable (StartRideUiState) -> Unit =
    { uiState: StartRideUiState ->
      Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(horizontal = 16.dp),
      ) {
        // Each null button is skipped. The 8 dp gap after the start button and the 16 dp gap after
        // the estimate button keep the two buttons visually grouped apart from the text below.
        uiState.startMeterButton?.let {
          ButtonFromState(it, Modifier.fillMaxWidth().padding(bottom = 8.dp))
        }
        uiState.estimateAndPlanTripButton?.let {
          ButtonFromState(it, Modifier.fillMaxWidth().padding(bottom = 16.dp))
        }
        uiState.rideUsageText?.let {
          Text(
            text = it.resolve(),
            modifier = Modifier.padding(bottom = 16.dp),
          )
        }
        // The banner is composed only while this flag is true.
        if (uiState.isBannerAdVisible) {
          BannerAd("ca-app-pub-0000000000000000/0000000000")
        }
      }
    }

  /**
   * A null createCustomFareFab emits nothing, so the screen's FAB slot stays empty.
   */
  internal val createCustomFareFabLambda: @Composable (StartRideUiState) -> Unit =
    { uiState: StartRideUiState ->
      uiState.createCustomFareFab?.let { FabFromState(it) }
    }
}
