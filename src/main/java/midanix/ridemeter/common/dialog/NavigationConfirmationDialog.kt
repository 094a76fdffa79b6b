/*
 * Shows a dialog that asks which map app to use for navigating to a waypoint, and shows nothing
 * while the waypoint is null. Each app button starts navigation through MapNavigationUtil with the
 * current context, then calls onDismiss, the same callback used by Cancel and by dismissing the
 * dialog.
 */
package midanix.ridemeter.common.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R
import midanix.ridemeter.RouteWaypoint
import midanix.ridemeter.common.util.MapNavigationUtil

@Composable
fun NavigationConfirmationDialog(
    waypoint: RouteWaypoint?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current

    // The caller controls visibility: passing null removes the dialog from composition.
    if (waypoint != null) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = onDismiss) {
                    // The confirm slot holds only Cancel, because the actual choices are placed in
                    // the text slot.
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.navigate_with)) },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Google Maps also receives the waypoint's placeId, while Waze gets only the
                    // coordinates.
                    TextButton(onClick = {
                        MapNavigationUtil.openGoogleMaps(
                            context, waypoint.latitude, waypoint.longitude, waypoint.placeId
                        )
                        onDismiss()
                    }) {
                        Text(stringResource(R.string.navigation_google_maps))
                    }
                    TextButton(onClick = {
                        MapNavigationUtil.openWaze(context, waypoint.latitude, waypoint.longitude)
                        onDismiss()
                    }) {
                        Text(stringResource(R.string.navigation_waze))
                    }
                }
            }
        )
    }
}
