/*
 * Provides the fixed text for a GPS accuracy dialog: set and cancel button labels and a body of
 * two paragraphs. The labels take RowScope, the receiver of Material 3 button content. The body
 * takes ColumnScope, so it can go wherever column content is expected.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

internal object ComposableSingletonsSetGPSAccuracyDialogKt {
  internal val setLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.set))
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.cancel))
  }

  internal val body: @Composable ColumnScope.() -> Unit = {
      Column(modifier = Modifier.padding(12.dp), verticalArrangement =
          Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
         Text(text = stringResource(R.string.gps_accuracy_body_1), style =
             MaterialTheme.typography.bodyMedium)
         Text(text = stringResource(R.string.gps_accuracy_body_2), style =
             MaterialTheme.typography.bodyMedium)
      }
  }
}
