/*
 * Holds what one waypoint marker needs: its Compose marker state, label text, colors, title,
 * address and optional icon. Text color defaults to white, the icon to null and useDefaultMarker
 * to false.
 */
package midanix.ridemeter.screens.ridingv2.overheadmap

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.google.maps.android.compose.MarkerState

import midanix.ridemeter.screens.base.uistate.StringWrapper

data class WaypointMarkerData(
    val markerState: MarkerState,
    val text: StringWrapper,
    val backgroundColor: Color,
    val textColor: Color = Color.Companion.White,
    val title: StringWrapper,
    val address: StringWrapper,
    val icon: ImageVector? = null,
    val useDefaultMarker: Boolean = false,
)
