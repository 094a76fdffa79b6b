/*
 * Wraps a Material 3 Switch as a callable composable that shows a preference flag and reports each
 * toggle through the supplied callback.
 */
package midanix.ridemeter.fleet.incoming_dispatch

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

class AskWhichNavigationAppSwitch(
  private val askWhichNavigationAppToUse: Boolean,
  private val onAskWhichNavigationAppToUseChanged: (Boolean) -> Unit,
) {

  @Composable
  operator fun invoke() {
    Switch(
      checked = askWhichNavigationAppToUse,
      onCheckedChange = onAskWhichNavigationAppToUseChanged,
    )
  }
}
