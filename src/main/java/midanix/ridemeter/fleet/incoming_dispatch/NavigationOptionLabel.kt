/*
 * Shows the text name of one navigation option inside a Compose Text. The render skips when the
 * change flags allow it, and otherwise draws between optional trace markers.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import midanix.ridemeter.preferences.NavigationApp

internal class NavigationOptionLabel(
    private val option: NavigationApp,
) {
    @Composable
    operator fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1563861707,
                    changed,
                    -1,
                    "midanix.ridemeter.fleet.incoming_dispatch.NavigationDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (IncomingDispatchScreen.kt:443)",
                )
            }
            Text(
                text = when (option) {
            NavigationApp.WAZE -> "Waze"
            NavigationApp.METER -> "In App"
            NavigationApp.GOOGLE_MAPS -> "Google Maps"
        },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
