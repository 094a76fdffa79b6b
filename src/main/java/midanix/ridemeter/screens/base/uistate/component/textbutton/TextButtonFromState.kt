/*
 * Renders a TextButtonState as tappable text, with an optional subtitle shown above the main text.
 * ComponentFromState gets the state and its enabled flag, then hands this code a modifier, a
 * nullable click callback, a nullable long-click callback and a plain-button flag. That flag, and
 * whether a long-click callback exists, pick one of three containers: a plain Box, a
 * long-clickable Box or a Material3 TextButton. Each container draws the same content, a centered
 * column of subtitle then title when a subtitle exists, otherwise the title alone. isEnabled
 * drives both interaction and, in the two Box containers, a 0.38 alpha dim.
 */
package midanix.ridemeter.screens.base.uistate.component.textbutton

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import midanix.ridemeter.screens.base.uistate.component.ComponentFromState
import midanix.ridemeter.screens.base.uistate.resolve

/**
 * Everything drawn is read from textButtonState on each composition. The only thing remembered
 * here is the empty click fallback, so callers change the button by passing a new state.
 */
@Composable
fun TextButtonFromState(
    textButtonState: TextButtonState,
    modifier: Modifier = Modifier,
) {
    // The same state object is both componentState and the enabled source, so the wrapper and the
    // drawing below read the same isEnabled value.
    ComponentFromState(
        componentState = textButtonState,
        modifier = modifier,
        enabled = textButtonState.isEnabled,
    ) { textButtonModifier, onClick, onLongClick, isPlainButton ->
        if (isPlainButton) {
            // The plain branch only dims when disabled. This Box adds no click handling of its
            // own; the wrapper around it ignores taps while disabled.
            Box(
                modifier =
                    textButtonModifier
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .alpha(if (textButtonState.isEnabled) 1f else 0.38f)
                        .testTag(textButtonState.testTag),
                contentAlignment = Alignment.Center,
            ) {
                // A non-null subtitle switches to the two-line layout. The smart cast from this
                // check lets subtitle.resolve() be called below without another null check.
                if (textButtonState.subtitle != null) {
                    // fillMaxWidth makes the column span the Box, so CenterHorizontally centers
                    // the title across that full width.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Listed first, so the subtitle sits above the main text. Its fillMaxWidth
                        // lets textAlign act across the whole width, while the title only wraps
                        // its own width and is placed by the column's centering.
                        Text(
                            text = textButtonState.subtitle.resolve(),
                            modifier = Modifier.fillMaxWidth(),
                            color = textButtonState.resolveSubtitleColor(),
                            textAlign = textButtonState.textAlign,
                            style = textButtonState.subtitleStyle(),
                        )
                        // The style is textStyle() with fontWeight swapped in only when fontWeight
                        // is non-null. For example, a normal-weight base with fontWeight = Bold
                        // yields a bold copy, while fontWeight = null keeps the base style as is.
                        Text(
                            text = textButtonState.text.resolve(),
                            color = textButtonState.resolveColor(),
                            textAlign = textButtonState.textAlign,
                            style =
                                textButtonState
                                    .textStyle()
                                    .let { baseStyle ->
                                        textButtonState.fontWeight?.let { baseStyle.copy(fontWeight = it) }
                                            ?: baseStyle
                                    },
                        )
                    }
                } else {
                    // With no subtitle, the title is the Box's only child and is centered by
                    // contentAlignment.
                    Text(
                        text = textButtonState.text.resolve(),
                        color = textButtonState.resolveColor(),
                        textAlign = textButtonState.textAlign,
                        style =
                            textButtonState
                                .textStyle()
                                .let { baseStyle ->
                                    textButtonState.fontWeight?.let { baseStyle.copy(fontWeight = it) }
                                        ?: baseStyle
                                },
                    )
                }
            }
        } else {
            // A long-click callback needs combinedClickable, which TextButton does not offer, so
            // this case builds its own clickable Box. A plain click alone falls through to
            // TextButton.
            if (onLongClick != null) {
                // combinedClickable comes before padding, so the 12 by 8 dp padding lies inside
                // the touch area, and alpha and testTag then apply to the padded content. A null
                // onClick becomes a remembered empty lambda, because combinedClickable needs a
                // non-null handler, and remember keeps that instance across recompositions.
                Box(
                    modifier =
                        textButtonModifier
                            .combinedClickable(
                                enabled = textButtonState.isEnabled,
                                onClick = onClick ?: remember { {} },
                                onLongClick = onLongClick,
                            ).padding(horizontal = 12.dp, vertical = 8.dp)
                            .alpha(if (textButtonState.isEnabled) 1f else 0.38f)
                            .testTag(textButtonState.testTag),
                    contentAlignment = Alignment.Center,
                ) {
                    // This is the same subtitle-over-title layout as in the plain branch, now
                    // inside the long-clickable Box.
                    if (textButtonState.subtitle != null) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The subtitle keeps its own color and style helpers,
                            // resolveSubtitleColor and subtitleStyle, apart from the title's
                            // resolveColor and textStyle.
                            Text(
                                text = textButtonState.subtitle.resolve(),
                                modifier = Modifier.fillMaxWidth(),
                                color = textButtonState.resolveSubtitleColor(),
                                textAlign = textButtonState.textAlign,
                                style = textButtonState.subtitleStyle(),
                            )
                            // The title follows the same fontWeight override rule as in the plain
                            // branch.
                            Text(
                                text = textButtonState.text.resolve(),
                                color = textButtonState.resolveColor(),
                                textAlign = textButtonState.textAlign,
                                style =
                                    textButtonState
                                        .textStyle()
                                        .let { baseStyle ->
                                            textButtonState.fontWeight?.let { baseStyle.copy(fontWeight = it) }
                                                ?: baseStyle
                                        },
                            )
                        }
                    } else {
                        // With no subtitle, the single title is centered by the Box's
                        // contentAlignment.
                        Text(
                            text = textButtonState.text.resolve(),
                            color = textButtonState.resolveColor(),
                            textAlign = textButtonState.textAlign,
                            style =
                                textButtonState
                                    .textStyle()
                                    .let { baseStyle ->
                                        textButtonState.fontWeight?.let { baseStyle.copy(fontWeight = it) }
                                            ?: baseStyle
                                    },
                        )
                    }
                }
            } else {
                // The click-only case uses Material3 TextButton, which takes isEnabled itself and
                // supplies its own content padding and ripple. So no padding or alpha modifier is
                // added here, and a null onClick again becomes a remembered no-op.
                TextButton(
                    onClick = onClick ?: remember { {} },
                    modifier = textButtonModifier.testTag(textButtonState.testTag),
                    enabled = textButtonState.isEnabled,
                ) {
                    // TextButton places its content in a Row, so this Column is what stacks the
                    // subtitle above the title.
                    if (textButtonState.subtitle != null) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The subtitle again fills the width so its textAlign applies across
                            // the button.
                            Text(
                                text = textButtonState.subtitle.resolve(),
                                modifier = Modifier.fillMaxWidth(),
                                color = textButtonState.resolveSubtitleColor(),
                                textAlign = textButtonState.textAlign,
                                style = textButtonState.subtitleStyle(),
                            )
                            // The title uses the same fontWeight override applied to textStyle().
                            Text(
                                text = textButtonState.text.resolve(),
                                color = textButtonState.resolveColor(),
                                textAlign = textButtonState.textAlign,
                                style =
                                    textButtonState
                                        .textStyle()
                                        .let { baseStyle ->
                                            textButtonState.fontWeight?.let { baseStyle.copy(fontWeight = it) }
                                                ?: baseStyle
                                        },
                            )
                        }
                    } else {
                        // The single-title case gives TextButton one Text child, centered by the
                        // button's own row.
                        Text(
                            text = textButtonState.text.resolve(),
                            color = textButtonState.resolveColor(),
                            textAlign = textButtonState.textAlign,
                            style =
                                textButtonState
                                    .textStyle()
                                    .let { baseStyle ->
                                        textButtonState.fontWeight?.let { baseStyle.copy(fontWeight = it) }
                                            ?: baseStyle
                                    },
                        )
                    }
                }
            }
        }
    }
}
