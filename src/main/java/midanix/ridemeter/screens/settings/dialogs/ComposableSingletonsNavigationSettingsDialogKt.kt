/*
 * Holds three fixed button labels for a navigation settings dialog: confirm, done and cancel, each
 * read from string resources. Each lambda takes RowScope as its receiver, which matches Material 3
 * button content.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

internal object ComposableSingletonsNavigationSettingsDialogKt {
  internal val `lambda$-1584366471`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.confirm))
  }

  internal val `lambda$-6748400`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.done))
  }

  internal val `lambda$1714957912`: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.cancel))
  }
}
