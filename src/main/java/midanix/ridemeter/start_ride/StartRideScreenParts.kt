/*
 * The pieces StartRideScreen calls by name: a segmented control to pick the ride service and the
 * fare list of the selected service, as StartRideFragment's toggle group and fare list did.
 */
package midanix.ridemeter.start_ride

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One button per ride service; the one the preferences name is checked. */
@Composable
fun RideServiceSegmentedControl(viewModel: StartRideViewModel) {
  val rideServices by viewModel.startRideRepository.rideServices.collectAsState()
  val selected by viewModel.selectedRideService.collectAsState(initial = null)
  if (rideServices.isEmpty()) return
  SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
    rideServices.forEachIndexed { index, rideService ->
      SegmentedButton(
        selected = rideService.serviceName == selected?.serviceName,
        onClick = { viewModel.onNewRideServiceSelected(rideService) },
        shape = SegmentedButtonDefaults.itemShape(index, rideServices.size),
        label = { Text(rideService.serviceName.orEmpty()) },
      )
    }
  }
}

/** The fares of the selected service, filling the column's free height; a tap selects one. */
@Composable
fun FareSelector(columnScope: ColumnScope, viewModel: StartRideViewModel) {
  val rideService by viewModel.selectedRideService.collectAsState(initial = null)
  val selectedFare by viewModel.selectedFare.collectAsState(initial = null)
  val fares = rideService?.options ?: return
  with(columnScope) {
    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
      itemsIndexed(fares) { index, fare ->
        ListItem(
          headlineContent = { Text(fare.displayName.orEmpty()) },
          trailingContent = if (fare == selectedFare) {
            { Icon(Icons.Filled.Check, contentDescription = null) }
          } else null,
          modifier = Modifier.clickable { viewModel.onListItemClicked(index) },
        )
      }
    }
  }
}
