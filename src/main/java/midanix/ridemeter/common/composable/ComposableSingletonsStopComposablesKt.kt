/*
 * Keeps one composable lambda that draws the close icon used to remove a stop.
 */
package midanix.ridemeter.common.composable

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

object ComposableSingletonsStopComposablesKt {
  /**
   * Draws a 24 dp filled close icon tinted with the theme's error color. Unlike the contact-row
   * icons, it carries a localized description, so screen readers announce the remove-stop action.
   */
  internal val lambda1113096539: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Close, contentDescription =
        stringResource(R.string.remove_stop), modifier = Modifier.size(24.dp), tint =
        MaterialTheme.colorScheme.error)
  }
}
