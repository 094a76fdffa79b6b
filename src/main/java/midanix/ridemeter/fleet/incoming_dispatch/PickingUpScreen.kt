/*
 * Composes a pickup panel: a fare line with a Start Meter button above the pickup info row, then
 * the navigation-app dialog. State comes from PickingUpViewModel through collected flows, and taps
 * and switch changes go back as view model calls. The column's measured height is also pushed to
 * the view model.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import android.icu.util.LocaleData
import android.icu.util.ULocale
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import midanix.ridemeter.dispatch.PickingUpViewModel
import midanix.ridemeter.models.Dispatch

@Composable
fun PickingUpScreen(
  viewModel: PickingUpViewModel,
  dispatch: Dispatch
) {
  // Distance is in km unless the default locale's measurement system is US or UK, so US gives
  // false and SI gives true. Before API 28, where LocaleData.getMeasurementSystem is unavailable,
  // the value is always false.
  val measuredInKm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    val system = LocaleData.getMeasurementSystem(ULocale.getDefault())
    system == LocaleData.MeasurementSystem.SI ||
      (system !=LocaleData.MeasurementSystem.US && system != LocaleData.MeasurementSystem.UK)
  } else {
    false
  }
  val darkTheme = isSystemInDarkTheme()
  // Dark theme uses the theme background, while light theme always uses white whatever the color
  // scheme says.
  val backgroundColor = if (darkTheme) {
    MaterialTheme.colorScheme.background
  } else {
    Color.White
  }

  // onGloballyPositioned fires after each layout pass, so the view model gets the column's current
  // height in pixels again whenever the content resizes.
  Column(
    modifier = Modifier
      .background(backgroundColor)
      .onGloballyPositioned { coordinates ->
        viewModel.setBottomSheetHeight(coordinates.size.height)
      },
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {

    Row(
      modifier = Modifier.padding(top = 12.dp, start = 16.dp, end = 16.dp),
      horizontalArrangement = Arrangement.Start, // Align Text and Button horizontally at the start
      verticalAlignment = Alignment.Top // Align Text to the top of its bounds
    ) {
      Text(
        modifier = Modifier,
        text = "$00.00",
        style = MaterialTheme.typography.displayMedium,
      )
      // weight(1f) lets the button take the row width left over after the fare text.
      Button(
        modifier = Modifier
          .padding(start = 8.dp)
          .weight(1f),
        onClick = {
          viewModel.startMeterClicked()
        }
      ) {
        Text(
          text = "Start Meter",
        )

      }
    }

    // Taps anywhere on the info row go to the view model.
    val modifier = Modifier.clickable { viewModel.onLocationRowClicked() }
    val color = if (darkTheme) {
      MaterialTheme.colorScheme.surface
    } else {
      Color.White
    }
    DispatchPickUpInfoRow(
      modifier,
      dispatch,
      measuredInKm,
      backgroundColor = color
    )
  }
  val dialogState by viewModel.showNavigationDialog.collectAsState()
  val selectedApp by viewModel.selectedNavigationApp.collectAsState()
  // The dialog sees false until the flow emits its first value.
  val askWhichNavigationAppToUse by viewModel.askNavigationAppToUse.collectAsState(false)

  // Each callback only forwards to the view model, and visibility and selection come back through
  // the flows collected above.
  NavigationDialog(
    showDialog = dialogState,
    selectedOption = selectedApp,
    askWhichNavigationAppToUse = askWhichNavigationAppToUse,
    onAskWhichNavigationAppToUseChanged = {
      viewModel.onAskWhichNavigationAppToUseChanged(it)
    },
    onNavigationOptionClicked = { viewModel.onNavigationOptionClicked(it) },
    confirmNavigation = { viewModel.confirmNavigation() },
    dismissNavigationDialog = { viewModel.dismissNavigationDialog() }
  )

}
