/*
 * Renders the rationale part of a permission request from PermissionRequestUiState, and draws
 * nothing at all when the state has no rationale icon.
 */
package midanix.ridemeter.screens.permissions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import midanix.ridemeter.screens.base.uistate.resolve

/**
 * Body of the permission dialog: the rationale icon and text, shown only while a rationale is set.
 */
@Composable
fun PermissionRequestContent(uiState: PermissionRequestUiState) {
  // The early return means rationale text set without an icon is never shown.
  val rationaleIcon = uiState.rationaleIcon ?: return
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Icon(
      imageVector = rationaleIcon.resolve(),
      contentDescription = "",
      modifier = Modifier.width(48.dp).height(48.dp),
      tint = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.height(16.dp))
    // The text is optional: an icon alone draws just the icon and the 16 dp spacer.
    uiState.rationaleText?.let {
      Text(text = it.resolve(), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
  }
}
