/*
 * Draws the logo for one navigation option in a 56dp rounded tile with the theme background.
 * Compose calls invoke with its composer and change flags. The body either skips, keeping the
 * earlier output, or draws between optional trace markers.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import midanix.ridemeter.R
import midanix.ridemeter.preferences.NavigationApp

internal class NavigationOptionIcon(
    private val option: NavigationApp,
) {
    @Composable
    operator fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // When the masked change flags equal 2 and the composer allows skipping, the previous
        // output is kept.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -88335695,
                    changed,
                    -1,
                    "midanix.ridemeter.fleet.incoming_dispatch.NavigationDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (IncomingDispatchScreen.kt:420)",
                )
            }
            // The when is used as a value, so it must cover every NavigationApp case. A new case
            // needs its own drawable branch here.
            Image(
                painter = painterResource(
                    id = when (option) {
                NavigationApp.WAZE -> R.drawable.waze
                NavigationApp.METER -> R.drawable.icon_foreground
                NavigationApp.GOOGLE_MAPS -> R.drawable.google_maps_logo
            },
                ),
                contentDescription = null,
                modifier = Modifier.size(
                    size = 56.0.dp,
                ).background(
                    color = MaterialTheme.colorScheme.background,
                    shape = RoundedCornerShape(
                        size = 8.0.dp,
                    ),
                ).padding(
                    all = 8.0.dp,
                ),
                colorFilter = if (option == NavigationApp.METER) ColorFilter.tint(
                    color = MaterialTheme.colorScheme.onBackground,
                )
            else null,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
