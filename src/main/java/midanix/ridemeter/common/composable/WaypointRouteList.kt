/*
 * Renders route waypoints as a vertical timeline, one row per waypoint in list order. Each row has
 * a small marker chosen by waypoint type, a connector line down to the next marker, and the
 * waypoint's title, name and optional address. Tapping a row stores that waypoint in local state,
 * which is passed to NavigationConfirmationDialog, and the dialog's onDismiss resets it to null.
 * Long-pressing a row that has an address copies the address to the clipboard and shows a short
 * toast. Marker is private and is called only from the row loop.
 */
package midanix.ridemeter.common.composable

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.RouteWaypoint
import midanix.ridemeter.common.dialog.NavigationConfirmationDialog

@Composable
fun WaypointRouteList(
    waypoints: List<RouteWaypoint>,
) {
    // Remembered across recompositions, this is null until a row is tapped and becomes null again
    // when the dialog calls onDismiss.
    var selectedWaypoint by remember { mutableStateOf<RouteWaypoint?>(null) }
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    Column(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty list composes no rows, but the dialog below is still composed with the current
        // selection.
        waypoints.forEachIndexed { i, waypoint ->
            Row(
                modifier =
                    Modifier.padding(vertical = 4.dp).pointerInput(waypoint) {
                        // The gesture handler is keyed on the waypoint, so it restarts when a row
                        // gets a different waypoint instead of keeping callbacks that captured the
                        // old one.
                        detectTapGestures(
                            onLongPress = {
                                waypoint.address?.let { address ->
                                    clipboardManager.setText(AnnotatedString(address))
                                    // The toast appears only after a copy, so a long press on a
                                    // row with a null address does nothing.
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.address_copied),
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                }
                            },
                            onTap = {
                                selectedWaypoint = waypoint
                            },
                        )
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Marker(waypoint.type)
                    // The connector is drawn only between markers. With three waypoints lastIndex
                    // is 2, so rows 0 and 1 get a 40 dp line and the last row ends at its marker.
                    if (i < waypoints.lastIndex) {
                        Spacer(
                            modifier =
                                Modifier
                                    .height(40.dp)
                                    .width(2.dp)
                                    .background(Color.LightGray.copy(alpha = 0.5f)),
                        )
                    }
                }
                Column(
                    modifier = Modifier.padding(start = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        waypoint.title,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // A null name is shown as an empty Text rather than being skipped.
                    Text(
                        waypoint.name ?: "",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The address line uses the same null check as the long-press copy, so only
                    // rows that show an address can copy one.
                    waypoint.address?.let { address ->
                        Text(
                            text = address,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
    // There is one dialog for the whole list, placed outside the loop, and it always receives
    // whichever waypoint was tapped last.
    NavigationConfirmationDialog(
        waypoint = selectedWaypoint,
        onDismiss = { selectedWaypoint = null },
    )
}

@Composable
private fun Marker(type: RouteWaypoint.WaypointType) {
    // This when is an expression, so it must cover every waypoint type. PICKUP and INTERMEDIATE
    // map to a circle and DROPOFF maps to a square with zero-radius corners.
    val shape =
        when (type) {
            RouteWaypoint.WaypointType.PICKUP -> CircleShape
            RouteWaypoint.WaypointType.INTERMEDIATE -> CircleShape
            RouteWaypoint.WaypointType.DROPOFF -> RoundedCornerShape(0.dp) // Square
        }
    val color = MaterialTheme.colorScheme.primary
    val modifier =
        Modifier
            .size(8.dp)
            .clip(shape)
            .background(color)
    // Intermediate stops are drawn as an 8 dp filled-circle icon tinted with the primary color.
    // Other types draw the 8 dp box clipped to the shape above. The icon has no content
    // description, so it is purely decorative.
    if (type == RouteWaypoint.WaypointType.INTERMEDIATE) {
        Icon(
            imageVector = Icons.Default.Circle,
            contentDescription = null,
            modifier = Modifier.size(8.dp),
            tint = color,
        )
    } else {
        Spacer(modifier = modifier)
    }
}
