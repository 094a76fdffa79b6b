/*
 * Draws the incoming-dispatch marker: a shadowed map-pin image followed by a round Hail glyph,
 * both colored from the theme flag fixed at construction. Compose calls invoke with its composer
 * and change flags. The body either skips, keeping the earlier output, or draws between optional
 * trace markers.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hail
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import midanix.ridemeter.R

/**
 * isDarkTheme never changes for an instance, so a theme switch needs a new object before the
 * colors change.
 */
internal class IncomingDispatchPinIcon(
    private val isDarkTheme: Boolean,
) {
    @Composable
    operator fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // When the masked change flags equal 2 and the composer allows skipping, nothing is
        // redrawn.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Start and end are both guarded by isTraceInProgress, so no trace events are sent
            // when no trace is running.
            if (isTraceInProgress()) {
                traceEventStart(
                    395990362,
                    changed,
                    -1,
                    "midanix.ridemeter.fleet.incoming_dispatch.IncomingDispatchScreen.<anonymous>.<anonymous>.<anonymous> (IncomingDispatchScreen.kt:122)",
                )
            }
            // isDarkTheme false tints the pin black, and true tints it white.
            Image(
                painter = painterResource(
                    id = R.drawable.g_map_pin,
                ),
                contentDescription ="pin",
                modifier = Modifier.shadow(
                    elevation = 8.0.dp,
                ),
                colorFilter = ColorFilter.tint(
                    color = if (isDarkTheme.not()) Color.Black
                else Color.White,
                ),
            )
            // The 42dp size minus 9dp padding on each side leaves a 24dp inner area for the
            // circular background and the glyph. The background takes the pin's color and the tint
            // takes the opposite, so a light theme gives a black circle with a white glyph.
            Icon(
                imageVector = Icons.Outlined.Hail,
                contentDescription = null,
                modifier = Modifier.size(
                    size = 42.0.dp,
                ).padding(
                    all = 9.0.dp,
                ).background(
                    color = if (isDarkTheme.not()) Color.Black
                else Color.White,
                    shape = RoundedCornerShape(
                        percent = 50,
                    ),
                ),
                tint = if (isDarkTheme) Color.Black
                else Color.White,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
