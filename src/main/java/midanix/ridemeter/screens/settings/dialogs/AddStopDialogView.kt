/*
 * Shows an alert dialog whose body is one lazy list: two fixed buttons, then either a single
 * empty-history message or one clickable row per history place. The dialog keeps no state and only
 * reports choices through its callbacks, so the caller decides when to remove it. Button contents
 * and the empty message are the shared lambdas held on ComposableSingletonsAddStopDialogKt.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.models.PlaceHistoryItem

/**
 * Dialog to add a stop: the current location, a new place search, or a place from the history.
 */
@Composable
fun AddStopDialog(
    placeHistory: List<PlaceHistoryItem>,
    onDismiss: () -> Unit,
    onPlaceHistoryItemClicked: (PlaceHistoryItem) -> Unit,
    onSearchNewPlaceClicked: () -> Unit,
    onAddCurrentLocationClicked: () -> Unit,
) {
    // The confirm slot is empty, so choosing happens only by tapping an entry. Cancel and an
    // outside tap both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.add_stop)) },
        text = {
            LazyColumn {
                // Current location always comes first and search second, whatever the history
                // holds.
                item {
                    TextButton(
                        onClick = onAddCurrentLocationClicked,
                        content = ComposableSingletonsAddStopDialogKt.currentLocationContent,
                    )
                }
                item {
                    TextButton(
                        onClick = onSearchNewPlaceClicked,
                        content = ComposableSingletonsAddStopDialogKt.searchNewPlaceContent,
                    )
                }
                // Empty history still yields exactly one list item, the message, rather than zero
                // rows.
                if (placeHistory.isEmpty()) {
                    item(content = ComposableSingletonsAddStopDialogKt.noLocationHistoryItem)
                } else {
                    // Items have no keys, so rows are tracked by position. The whole padded row is
                    // the click target because clickable comes before padding in the chain.
                    items(placeHistory) { place ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onPlaceHistoryItemClicked(place) }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            // The title falls back to the address when name is null, and to an
                            // empty string when both are null. With a null name, the address
                            // appears both as the title and as the line below it.
                            Text(text = place.name ?: place.formattedAddress.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                            // The muted second line is left out entirely when formattedAddress is
                            // null.
                            place.formattedAddress?.let {
                                Text(
                                    text = it,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsAddStopDialogKt.cancelLabel)
        },
    )
}
