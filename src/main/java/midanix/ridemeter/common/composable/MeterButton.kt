/*
 * Draws a fixed-height, rounded button in one of three styles, showing either a small spinner
 * while loading or a layout of icon, title and subtitle. MeterButton maps MeterButtonStyle to a
 * Material 3 Button or OutlinedButton and its colors, applies the height and optional test tag to
 * the caller's modifier, and hands the content to ButtonContent. ButtonContent picks an
 * icon-with-text, icon-only or text-only layout and draws all text through AutoResizeText.
 */
package midanix.ridemeter.common.composable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun MeterButton(
    text: String? = null,
    subText: String? = null,
    icon: ImageVector? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    style: MeterButtonStyle = MeterButtonStyle.Primary,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
    lines: Int = 1,
    color: Color? = null, // Background color
    testTag: String? = null,
) {
    // Only the lines count decides the height, not the content: lines = 2 or more gives 64.dp,
    // while lines = 1, 0 or a negative value gives 48.dp.
    val height = if (lines > 1) 64.dp else 48.dp
    // The height and the test tag are chained after the caller's modifier, and the tag is added
    // only when testTag is non-null.
    val localModifier = if (testTag != null) {
        modifier
            .height(height)
            .testTag(testTag)
    } else {
        modifier.height(height)
    }

    when (style) {
        MeterButtonStyle.Primary -> {
            val shape = RoundedCornerShape(8.dp)
            // The color parameter is read only in the Primary branch; Secondary and Destructive
            // never use it.
            val btnColors = if (color != null) {
                ButtonDefaults.buttonColors(containerColor = color)
            } else {
                ButtonDefaults.buttonColors()
            }

            // enabled && !loading keeps the button disabled while the spinner shows, so onClick
            // cannot fire during loading even when enabled is true.
            Button(
                onClick = onClick,
                modifier = localModifier,
                enabled = enabled && !loading,
                shape = shape,
                colors = btnColors
            ) {
                // While loading, the spinner replaces the content entirely, and its 20.dp size
                // fits inside both the 48.dp and 64.dp heights.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                } else {
                    ButtonContent(text, subText, icon, textStyle, lines)
                }
            }
        }
        MeterButtonStyle.Secondary -> {
             val shape = RoundedCornerShape(8.dp)
             // OutlinedButton gets no colors argument, so it uses its defaults.
             OutlinedButton(
                onClick = onClick,
                modifier = localModifier,
                enabled = enabled && !loading,
                shape = shape
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                } else {
                    ButtonContent(text, subText, icon, textStyle, lines)
                }
            }
        }
        MeterButtonStyle.Destructive -> {
            // Destructive takes both container and content colors from the theme's error and
            // onError pair.
            val shape = RoundedCornerShape(8.dp)
             // Material 3 approach: use error colors
            val btnColors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError
            )
            Button(
                onClick = onClick,
                modifier = localModifier,
                enabled = enabled && !loading,
                shape = shape,
                colors = btnColors
            ) {
                 if (loading) {
                    // The spinner uses onError here so it contrasts with the error container; the
                    // other two styles use primary.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.onError
                    )
                } else {
                    ButtonContent(text, subText, icon, textStyle, lines)
                }
            }
        }
    }
}

@Composable
private fun ButtonContent(
    text: String?,
    subText: String?,
    icon: ImageVector?,
    style: TextStyle,
    lines: Int = 1
) {
    // Branch order matters: an icon with non-blank text comes first, while an icon with null or
    // blank text falls through to the icon-only layout.
    if (icon != null && text != null && !text.isBlank()) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            Spacer(Modifier.width(8.dp))

            // With a subtitle, lines limits both texts; without one, the title always gets
            // maxLines = 2 whatever lines is.
            if (subText != null) {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    AutoResizeText(
                        text = text,
                        style = style,
                        maxLines = lines
                    )
                    // The subtitle color is onSurface at 0.7 alpha, taken from the surface scheme
                    // rather than from the button's content color.
                    AutoResizeText(
                        text = subText,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = lines,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                    )
                }
            } else {
                AutoResizeText(
                    text = text,
                    style = style,
                    maxLines = 2
                )
            }
        }
    } else if (icon != null) {
        // In the icon-only case, text, which may be null or blank here, becomes the icon's
        // contentDescription, and the icon is drawn at 24.dp instead of 20.dp.
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = text,
                modifier = Modifier.size(24.dp)
            )
        }
    } else if (text != null && !text.isBlank()) {
        // In the text-only layout, both title and subtitle use maxLines = 2 and ignore lines. If
        // there is neither an icon nor non-blank text, no branch matches and the button is left
        // empty.
        if (subText != null) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AutoResizeText(
                    text = text,
                    style = style,
                    maxLines = 2
                )
                AutoResizeText(
                    text = subText,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                )
            }
        } else {
            // A lone title is capped at two lines, so a one-line button at 48.dp may still lay out
            // two lines of text.
            AutoResizeText(
                text = text,
                style = style,
                maxLines = 2
            )
        }
    }
}
