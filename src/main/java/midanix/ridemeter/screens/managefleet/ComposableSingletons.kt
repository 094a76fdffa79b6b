/*
 * Keeps composable lambdas as vals on one object, so each is built once and the same instance is
 * reused rather than recreated. Most take a LazyItemScope receiver, so they can serve as item
 * content in a lazy list. The icon item draws a primary-colored circle sized 60 dp. The 8 dp
 * padding comes after the size, so the tinted glyph is inset to 60 − 2×8 = 44 dp inside the
 * circle.
 */
package midanix.ridemeter.screens.managefleet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

// Shared composable lambdas used by the manage fleet screen.
object ComposableSingletons {
  // Circular fleet icon shown at the top of the list.
  internal val fleetIconItem: @Composable LazyItemScope.() -> Unit = {
    val icon: ImageVector = Icons.Filled.Groups
    Icon(
      imageVector = icon,
      contentDescription = stringResource(R.string.fleet_icon),
      modifier = Modifier
        .background(MaterialTheme.colorScheme.primary, CircleShape)
        .size(60.dp)
        .padding(8.dp),
      tint = MaterialTheme.colorScheme.onPrimary,
    )
    Spacer(modifier = Modifier.padding(8.dp))
  }

  /**
   * An empty Spacer with 8 dp padding on every side takes about 16 dp of space each way.
   */
  internal val spacerItem1: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.padding(8.dp))
  }

  /**
   * 4 dp padding on each side gives a gap of about 8 dp, half the others.
   */
  internal val smallSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.padding(4.dp))
  }

  internal val spacerItem2: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.padding(8.dp))
  }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons.
   */
  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel))
  }

  /**
   * Has no receiver, so it fits slots typed as a plain composable lambda.
   */
  internal val inviteMemberText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.invite_member))
  }

  internal val spacerItem3: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.padding(8.dp))
  }

  internal val spacerItem4: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.padding(8.dp))
  }

  internal val spacerItem5: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.padding(8.dp))
  }

  /**
   * Identical to spacerItem1 through spacerItem5, so each gives the same 16 dp gap.
   */
  internal val spacerItem6: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.padding(8.dp))
  }
}
