/*
 * Renders an IconButtonState as a tinted icon. The tint enum picks a theme color, and a disabled
 * state fades it. ComponentFromState supplies the modifier, the click handler and a display-only
 * flag, which chooses between a plain centered Box and an interactive Material IconButton.
 */
package midanix.ridemeter.screens.base.uistate.component.iconbutton

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import midanix.ridemeter.screens.base.uistate.resolve
import midanix.ridemeter.screens.base.uistate.component.ComponentFromState

@Composable
fun IconButtonFromState(
    iconButtonState: IconButtonState,
    modifier: Modifier = Modifier,
) {
    // POSITIVE and NEGATIVE map to the theme's primary and error colors, while NEUTRAL takes
    // whatever content color the enclosing scope provides.
    val primary =
        when (iconButtonState.tint) {
            IconButtonTint.POSITIVE -> MaterialTheme.colorScheme.primary
            IconButtonTint.NEGATIVE -> MaterialTheme.colorScheme.error
            IconButtonTint.NEUTRAL -> LocalContentColor.current
        }
    // A disabled icon keeps its hue at 30% opacity. In the display-only branch the Box alpha of
    // 0.38 multiplies on top of that, giving about 0.30 × 0.38 ≈ 0.11 overall.
    val iconColor = if (!iconButtonState.enabled) primary.copy(alpha = 0.30f) else primary
    ComponentFromState(iconButtonState, modifier) { wrapper, onClick, _, displayOnly ->
        if (displayOnly) {
            // Non-interactive: draw the icon centered in a box sized like an icon button
            Box(
                wrapper
                    .size(48.dp)
                    .alpha(if (iconButtonState.enabled) 1.0f else 0.38f)
                    .testTag(iconButtonState.testTag),
                Alignment.Center,
            ) {
                Icon(
                    iconButtonState.icon.resolve(),
                    iconButtonState.contentDescription.resolve(),
                    Modifier.size(24.dp),
                    iconColor,
                )
            }
        } else {
            // IconButton needs a non-null handler, so a null onClick becomes a click that does
            // nothing.
            IconButton(
                onClick = onClick ?: { },
                modifier = wrapper.testTag(iconButtonState.testTag),
                enabled = iconButtonState.enabled,
            ) {
                Icon(
                    iconButtonState.icon.resolve(),
                    iconButtonState.contentDescription.resolve(),
                    tint = iconColor,
                )
            }
        }
    }
}
