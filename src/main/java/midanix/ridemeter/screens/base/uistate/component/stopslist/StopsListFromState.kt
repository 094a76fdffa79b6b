/*
 * Renders an editable trip stop list from a StopsListState: a "start from current location"
 * switch, then the optional origin, every waypoint and the optional destination as numbered
 * StopItem rows, then an optional "add stop" row. Each stop is a PlaceHistoryItem, converted to a
 * TripLocation for display. Taps, long presses and removals pass the original PlaceHistoryItem
 * back through the state's nullable callbacks. Editing controls appear only while canEditStops is
 * true.
 */
package midanix.ridemeter.screens.base.uistate.component.stopslist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.BouncyTappable
import midanix.ridemeter.common.composable.StopConnector
import midanix.ridemeter.common.composable.StopItem
import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.models.TripLocation
import midanix.ridemeter.screens.base.uistate.component.ComponentFromState

/**
 * Builds a TripLocation from four of the item's fields (name, placeID, formattedAddress,
 * coordinate), passed positionally in the constructor's order.
 */
private fun PlaceHistoryItem.toTripLocation(): TripLocation =
    TripLocation(this.name, this.placeID, this.formattedAddress, this.coordinate)

@Composable
private fun AddStopItem(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    // A null onClick becomes an empty lambda, so the row still animates on tap but does nothing.
    BouncyTappable(
        modifier = modifier.fillMaxWidth(),
        onClick = onClick ?: {},
        content = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The fixed 16dp spacer indents the label.
                Spacer(Modifier.width(16.dp))
                Text(
                    stringResource(R.string.add_stop),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        },
    )
}

/**
 * Stop numbers run consecutively across origin, waypoints and destination. With an origin and two
 * waypoints they are 1, 2, 3 and the destination is 4. Without an origin, the first waypoint is 1.
 */
@Composable
fun StopsListFromState(stopsListState: StopsListState, modifier: Modifier = Modifier) {
    // ComponentFromState supplies the modifier used for the column. The other three lambda
    // parameters are ignored here.
    ComponentFromState(stopsListState, modifier = modifier) { stopsModifier, _, _, _ ->
        Column(modifier = stopsModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,) {
            // Start from current location switch
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    stringResource(R.string.start_from_current_location),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
                // The switch is disabled when no toggle callback is set, so the user cannot change
                // a value nothing would receive.
                Switch(
                    checked = stopsListState.startFromCurrentLocation,
                    onCheckedChange = stopsListState.onStartFromCurrentLocationToggled,
                    enabled = stopsListState.onStartFromCurrentLocationToggled != null
                )
            }

            // This counter is shared by every StopItem below. Each origin or waypoint row
            // increments it after reading it.
            var stopNum = 1

            // Origin Stop Item
            val initialOrigin = stopsListState.origin
            if (initialOrigin != null) {
                // Each callback is remembered, keyed on the state and the item, so the same lambda
                // is reused across recompositions until either changes. Each callback hands
                // StopItem's argument aside and passes the PlaceHistoryItem to the state's
                // handler, which may be null.
                StopItem(
                    index = stopNum++,
                    location = initialOrigin.toTripLocation(),
                    selectedIndex = stopsListState.currentStop,
                    onClick = remember(stopsListState, initialOrigin) { { _ -> stopsListState.onStopClicked?.invoke(initialOrigin) } },
                    onLongClick = remember(stopsListState, initialOrigin) { { _ -> stopsListState.onStopLongPress?.invoke(initialOrigin) } },
                    onRemove = if (stopsListState.canEditStops) { remember(stopsListState, initialOrigin) { { _ -> stopsListState.onRemoveStop?.invoke(initialOrigin) } } } else null,
                    showRemove = stopsListState.canEditStops
                )
                // A connector follows the origin and each waypoint, linking it to the next row.
                StopConnector()
            }

            // Waypoints Stop Items
            stopsListState.waypoints.forEachIndexed { _, initialWaypoint ->
                StopItem(
                    index = stopNum++,
                    location = initialWaypoint.toTripLocation(), // Convert PlaceHistoryItem to TripLocation
                    selectedIndex = stopsListState.currentStop,
                    onClick = remember(stopsListState, initialWaypoint) { { _ -> stopsListState.onStopClicked?.invoke(initialWaypoint) } },
                    onLongClick = remember(stopsListState, initialWaypoint) { { _ -> stopsListState.onStopLongPress?.invoke(initialWaypoint) } },
                    onRemove = if (stopsListState.canEditStops) { remember(stopsListState, initialWaypoint) { { _ -> stopsListState.onRemoveStop?.invoke(initialWaypoint) } } } else null,
                    showRemove = stopsListState.canEditStops
                )
                StopConnector()
            }

            // Destination Stop Item
            val initialDestination = stopsListState.destination
            if (initialDestination != null) {
                // The destination reads stopNum without incrementing because no numbered stop
                // follows it.
                StopItem(
                    index = stopNum,
                    location = initialDestination.toTripLocation(),
                    selectedIndex = stopsListState.currentStop,
                    onClick = remember(stopsListState, initialDestination) { { _ -> stopsListState.onStopClicked?.invoke(initialDestination) } },
                    onLongClick = remember(stopsListState, initialDestination) { { _ -> stopsListState.onStopLongPress?.invoke(initialDestination) } },
                    onRemove = if (stopsListState.canEditStops) { remember(stopsListState, initialDestination) { { _ -> stopsListState.onRemoveStop?.invoke(initialDestination) } } } else null,
                    showRemove = stopsListState.canEditStops
                )
            }

            // The add-stop row needs both edit permission and a non-null onAddStopClicked. If
            // either is missing, nothing is drawn, including its connector.
            if (stopsListState.canEditStops) {
                val addStopCallback = stopsListState.onAddStopClicked
                if (addStopCallback != null) {
                    StopConnector()
                    AddStopItem(
                        onClick = addStopCallback
                    )
                }
            }
        }
    }
}
