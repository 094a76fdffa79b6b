/*
 * Supplies the add-tier button's contents, meant to sit inside that button's row so the icon and
 * label line up side by side.
 */
package midanix.ridemeter.screens.editcustomfare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

// Content of the text button that adds a distance tier.
@Composable
internal fun RowScope.AddTierButtonContent() {
  // No content description is given because the label Text beside it already names the action for
  // screen readers.
  Icon(Icons.Default.Add, null)
  Text(stringResource(R.string.add_distance_tier))
}
