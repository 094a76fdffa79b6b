/*
 * Turns a ButtonState into a Compose button inside ComponentFromState, which hands the content
 * lambda a modifier, an optional click callback and a flag that picks one of two renderings. When
 * the flag is set, the code draws its own rounded box, taking its colors, border, height and
 * content from the state's style, maxLines, isLoading, icon and textSize. Otherwise it passes the
 * same fields to MeterButton. Both paths map textSize to the same three typography levels: SMALL
 * to labelMedium, MEDIUM to labelLarge and LARGE to titleMedium.
 */
package midanix.ridemeter.screens.base.uistate.component.button

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import midanix.ridemeter.common.composable.MeterButton
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.screens.base.uistate.resolve
import midanix.ridemeter.screens.base.uistate.component.ComponentFromState

/**
 * Renders [buttonState] through [ComponentFromState], either as a custom styled box
 * or as a [MeterButton].
 */
@Composable
fun ButtonFromState(
    buttonState: ButtonState,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // ComponentFromState is told the button is enabled only when isEnabled is true and isLoading
    // is false, so a loading button counts as disabled. The lambda's third argument is ignored.
    ComponentFromState(
        componentState = buttonState,
        modifier = modifier,
        enabled = buttonState.isEnabled && !buttonState.isLoading,
    ) { buttonModifier, onClick, _, isCustom ->

        if (isCustom) {
            // The 0.38 alpha is applied late in the modifier chain, after background and border.
            // So it fades the spinner, icon and text, but the fill and border are drawn at full
            // strength.
            val enabledAlpha = if (buttonState.isEnabled && !buttonState.isLoading) 1.0f else 0.38f

            // Secondary gets a transparent fill and relies on a border for its outline, while
            // Primary and Destructive use filled theme colors.
            val containerColor = when (buttonState.style) {
                MeterButtonStyle.Primary -> MaterialTheme.colorScheme.primary
                MeterButtonStyle.Secondary -> Color.Transparent
                MeterButtonStyle.Destructive -> MaterialTheme.colorScheme.error
            }
            // This color is read only for Secondary, because the border modifier below is added
            // only for that style. The transparent values for the other two styles are never used.
            val borderColor = when (buttonState.style) {
                MeterButtonStyle.Primary -> Color.Transparent
                MeterButtonStyle.Secondary -> MaterialTheme.colorScheme.outline
                MeterButtonStyle.Destructive -> Color.Transparent
            }
            // Each content color pairs with its fill: onPrimary on primary, onError on error, and
            // primary text on the transparent Secondary fill.
            val contentColor = when (buttonState.style) {
                MeterButtonStyle.Primary -> MaterialTheme.colorScheme.onPrimary
                MeterButtonStyle.Secondary -> MaterialTheme.colorScheme.primary
                MeterButtonStyle.Destructive -> MaterialTheme.colorScheme.onError
            }

            val cornerRadius = 8.dp

            // The height grows to 64dp when more than one line is allowed, so maxLines = 2 gives
            // 64dp and maxLines = 1 gives 48dp. Clipping comes before the background so the fill
            // follows the rounded corners.
            Box(
                modifier = buttonModifier
                    .height(if (buttonState.maxLines > 1) 64.dp else 48.dp)
                    .clip(RoundedCornerShape(cornerRadius))
                    .background(containerColor)
                    .then(
                        if (buttonState.style == MeterButtonStyle.Secondary) {
                            // The border uses the same 8dp rounded shape as the clip, so its
                            // outline matches the filled area.
                            Modifier.border(1.dp, borderColor, RoundedCornerShape(cornerRadius))
                        } else {
                            Modifier
                        }
                    )
                    .padding(horizontal = 16.dp)
                    .alpha(enabledAlpha)
                    .testTag(buttonState.testTag),
                contentAlignment = Alignment.Center
            ) {
                // Loading takes precedence over everything else: the spinner replaces both the
                // icon and the text rather than appearing beside them.
                if (buttonState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = contentColor
                    )
                } else if (buttonState.icon != null) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon has no content description, so screen readers rely on the label
                        // next to it.
                        Icon(
                            imageVector = buttonState.icon.resolve(),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = contentColor
                        )
                        // An 8dp gap separates the icon from the label. The text style mapping
                        // below must stay in step with the one in the text-only branch and the one
                        // in MeterButton.
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = buttonState.text.resolve(),
                            style = when (buttonState.textSize) {
                                ButtonTextSize.SMALL -> MaterialTheme.typography.labelMedium
                                ButtonTextSize.MEDIUM -> MaterialTheme.typography.labelLarge
                                ButtonTextSize.LARGE -> MaterialTheme.typography.titleMedium
                            },
                            color = contentColor,
                            textAlign = TextAlign.Center,
                            maxLines = buttonState.maxLines
                        )
                    }
                } else {
                    Text(
                        text = buttonState.text.resolve(),
                        style = when (buttonState.textSize) {
                            ButtonTextSize.SMALL -> MaterialTheme.typography.labelMedium
                            ButtonTextSize.MEDIUM -> MaterialTheme.typography.labelLarge
                            ButtonTextSize.LARGE -> MaterialTheme.typography.titleMedium
                        },
                        color = contentColor,
                        textAlign = TextAlign.Center,
                        maxLines = buttonState.maxLines
                    )
                }
            }
        } else {
            // If ComponentFromState passes no onClick, a remembered no-op lambda is used instead,
            // so the same instance is kept across recompositions. Unlike the custom box, isEnabled
            // and isLoading are passed to MeterButton separately, and the chosen text style is
            // copied with centered alignment.
            MeterButton(
                text = buttonState.text.resolve(),
                onClick = onClick ?: remember { {} },
                modifier = buttonModifier,
                enabled = buttonState.isEnabled,
                loading = buttonState.isLoading,
                style = buttonState.style,
                icon = buttonState.icon?.resolve(),
                testTag = buttonState.testTag,
                lines = buttonState.maxLines,
                textStyle = when (buttonState.textSize) {
                    ButtonTextSize.SMALL -> MaterialTheme.typography.labelMedium
                    ButtonTextSize.MEDIUM -> MaterialTheme.typography.labelLarge
                    ButtonTextSize.LARGE -> MaterialTheme.typography.titleMedium
                }.copy(textAlign = TextAlign.Center),
            )
        }
    }
}
