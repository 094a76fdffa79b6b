/*
 * Holds the fixed text for a wait-time fee dialog: set and cancel labels on RowScope for buttons,
 * and a lambda with no receiver that shows the wait-time fee text in slots taking plain composable
 * content.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

internal object ComposableSingletonsWaitTimeFeeDialogKt {
  internal val `lambda$1522953361`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.set))
  }

  internal val `lambda$759848702`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.cancel))
  }

  internal val `lambda$-256899773`: @Composable () -> Unit = {
      Text(text = stringResource(R.string.wait_time_fee))
  }
}
