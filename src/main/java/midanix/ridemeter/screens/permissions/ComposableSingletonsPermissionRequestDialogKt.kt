/*
 * Keeps one composable lambda that draws the rationale part of a permission request dialog from a
 * PermissionRequestUiState. An internal getter exposes it, and each read returns the same stored
 * instance. Nothing is drawn unless the state has a rationale icon, and the text under the icon is
 * optional.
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

internal object ComposableSingletonsPermissionRequestDialogKt {
    // Rationale section: shown only when the state carries an icon; the text below it is optional.
    private val _lambda_1499840237: @Composable (PermissionRequestUiState) -> Unit =
        { uiState: PermissionRequestUiState ->
            val rationaleIcon = uiState.rationaleIcon
            if (rationaleIcon != null) {
                // The icon and the optional text are stacked and centered, and when rationaleText
                // is null the column ends with the 16dp spacer under the 48dp icon.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier,
                    content = {
                        Icon(
                            imageVector = rationaleIcon.resolve(),
                            contentDescription = "",
                            modifier = Modifier.width(48.dp).height(48.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.height(16.dp))
                        val rationaleText = uiState.rationaleText
                        if (rationaleText != null) {
                            // Center alignment matches the centered icon above, and the string
                            // comes from rationaleText.resolve() at composition time.
                            Text(
                                text = rationaleText.resolve(),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    },
                )
            }
        }

    /**
     * The backticked name keeps its hyphen and dollar sign, and this getter is the only way
     * outside code reaches the private lambda stored above.
     */
    internal val `lambda$-1499840237`: @Composable (PermissionRequestUiState) -> Unit
        get() = _lambda_1499840237
}
