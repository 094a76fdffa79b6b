/*
 * Supplies fixed composable content for an add-stop dialog: a bold current-location row, a list
 * item saying there is no location history, a cancel label and a two-line search-new-place row.
 * Each value is a lambda held by a singleton object, so it is created once on first access and the
 * same instance is reused by every reference. All text comes from string resources, so it follows
 * the device locale.
 */
package midanix.ridemeter.screens.settings.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

internal object ComposableSingletonsAddStopDialogKt {
  /**
   * The icon stays at the start of the row, and its 12 dp end padding sets the gap before the
   * label. The icon has a null content description, so it is treated as decorative and only the
   * label is announced.
   */
  internal val currentLocationContent: @Composable RowScope.() -> Unit = {
      Row(modifier = Modifier.fillMaxWidth(), verticalAlignment =
          Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
         Icon(modifier = Modifier.padding(end = 12.dp), imageVector =
             Icons.Outlined.NearMe, contentDescription = null)
         Text(text = stringResource(R.string.current_location), style =
             MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
      }
  }

  /**
   * Declared on LazyItemScope so it can be passed directly as the content of a lazy list item; the
   * message gets 16 dp of padding above and below.
   */
  internal val noLocationHistoryItem: @Composable LazyItemScope.() -> Unit = {
      Text(text = stringResource(R.string.no_location_history),
          modifier = Modifier.padding(vertical = 16.dp), style = MaterialTheme.typography.bodyMedium)
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.cancel))
  }

  internal val searchNewPlaceContent: @Composable RowScope.() -> Unit = {
      Row(modifier = Modifier.fillMaxWidth(), verticalAlignment =
          Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
         Icon(modifier = Modifier.padding(end = 12.dp), imageVector = Icons.Default.AddCircle,
             contentDescription = null)
         // Title and subtitle stack in a Column to the right of the icon. The subtitle uses the
         // onSurfaceVariant colour and the smaller body style, so it reads as secondary to the
         // bold title.
         Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(text = stringResource(R.string.search_new_place), style =
                MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
            Text(text = stringResource(R.string.search_for_address_or_location),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style =
                MaterialTheme.typography.bodySmall)
         }
      }
  }
}
