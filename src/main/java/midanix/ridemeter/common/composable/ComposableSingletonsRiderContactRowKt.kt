/*
 * Holds the composable content lambdas for the call and message buttons of a rider contact row.
 * Each one draws, inside a RowScope, an outlined icon, then an 8 dp gap, then a localized label.
 */
package midanix.ridemeter.common.composable

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Textsms
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

/**
 * Because the lambdas are vals on an object, each is built once and the same instance is reused
 * wherever it is passed. Their icons have no content description, so the text label beside each
 * icon is what names the action.
 */
object ComposableSingletonsRiderContactRowKt {
  // Content of the "call" outlined button
  internal val lambda337702000: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Phone, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.call))
  }

  // Content of the "message" outlined button
  internal val lambda1163542361: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Textsms, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.message))
  }
}
