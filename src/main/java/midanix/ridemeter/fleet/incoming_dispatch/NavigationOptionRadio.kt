/*
 * Draws the radio button for one navigation option, marked selected when it equals the
 * selectedOption captured at construction. Clicks pass this option to the stored handler. Like the
 * other option parts, the render skips when allowed and draws between optional trace markers.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import midanix.ridemeter.preferences.NavigationApp

internal class NavigationOptionRadio(
    private val selectedOption: NavigationApp,
    private val option: NavigationApp,
    private val onNavigationOptionClicked: (NavigationApp) -> Unit,
    private val dirty: Int,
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
                    -793196016,
                    changed,
                    -1,
                    "midanix.ridemeter.fleet.incoming_dispatch.NavigationDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (IncomingDispatchScreen.kt:452)",
                )
            }
            // equals compares by value, so a separate instance that equals option still counts as
            // selected.
            RadioButton(
                selected = selectedOption.equals(option),
                onClick = remember(onNavigationOptionClicked, option) {
                    NavigationOptionRadioClick(onNavigationOptionClicked, option)
                },
                modifier = Modifier,
                enabled = true,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
