/*
 * Supplies the content for a start-meter button: an outlined toll icon followed by the label.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Toll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Typed as a RowScope extension to match the shape of Material 3 button content slots; the icon is
 * decorative, so it has no description.
 */
internal val startMeterButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Toll, contentDescription = null)
    Text("Start Meter")
}
