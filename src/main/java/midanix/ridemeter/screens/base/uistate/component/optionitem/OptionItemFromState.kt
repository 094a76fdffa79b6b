/*
 * Renders an OptionItemState as a centred column of icon, label, optional sublabel and optional
 * bold value, each tinted by the item's colour scheme. The state goes to ComponentFromState
 * together with its isEnabled flag, and the content lambda lays everything out inside the modifier
 * that call hands back; the lambda's other three arguments are ignored. Every colour is chosen per
 * element from MaterialTheme by a when over OptionItemColorScheme, so a new scheme value needs a
 * branch in each of the four whens.
 */
package midanix.ridemeter.screens.base.uistate.component.optionitem

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import midanix.ridemeter.screens.base.uistate.component.ComponentFromState
import midanix.ridemeter.screens.base.uistate.resolve

@Composable
fun OptionItemFromState(
    optionItemState: OptionItemState,
    modifier: Modifier = Modifier,
) {
    // The modifier passed to the lambda, not the caller's, is the one extended below, so anything
    // ComponentFromState attached to it comes before the padding, alpha and test tag added here.
    ComponentFromState(
        componentState = optionItemState,
        modifier = modifier,
        enabled = optionItemState.isEnabled,
    ) { optionItemModifier, _, _, _ ->
        Box(
            modifier = optionItemModifier
                .padding(16.dp)
                .alpha(
                    alpha = if (optionItemState.isEnabled) {
                        1f
                    } else {
                        // Disabled items are drawn at 60% opacity over the whole content, so a
                        // sublabel already at 0.7 alpha ends up at about 0.6 × 0.7 = 0.42.
                        0.6f
                    },
                )
                .testTag(optionItemState.testTag),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The label doubles as the icon's content description, so the icon is
                    // announced with the same text shown beneath it.
                    Icon(
                        imageVector = optionItemState.icon.resolve(),
                        contentDescription = optionItemState.label.resolve(),
                        modifier = Modifier.size(24.dp),
                        tint = when (optionItemState.colorScheme) {
                            OptionItemColorScheme.DESTRUCTIVE -> MaterialTheme.colorScheme.error
                            OptionItemColorScheme.POSITIVE -> MaterialTheme.colorScheme.primary
                            // In the default scheme the icon uses onSurface while the label below
                            // uses onSurfaceVariant, so the two differ in tone.
                            OptionItemColorScheme.DEFAULT -> MaterialTheme.colorScheme.onSurface
                        },
                    )

                    Spacer(Modifier.height(4.dp))

                    Text(
                        text = optionItemState.label.resolve(),
                        color =
                            when (optionItemState.colorScheme) {
                                OptionItemColorScheme.DESTRUCTIVE -> MaterialTheme.colorScheme.error
                                OptionItemColorScheme.POSITIVE -> MaterialTheme.colorScheme.primary
                                OptionItemColorScheme.DEFAULT -> MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelLarge,
                    )

                    // A null sublabel draws nothing; when present it is capped to one line and
                    // dimmed to 70% of its scheme colour.
                    optionItemState.sublabel?.let {
                        Text(
                            text = it.resolve(),
                            color =
                                when (optionItemState.colorScheme) {
                                    OptionItemColorScheme.DESTRUCTIVE -> MaterialTheme.colorScheme.error.copy(alpha = 0.7f)
                                    OptionItemColorScheme.POSITIVE -> MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
                                    OptionItemColorScheme.DEFAULT -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                                },
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }

                    // A currency value takes precedence: if valueCurrency is non-null its format()
                    // result is shown and valueLabel is ignored, and if both are null no value
                    // text is drawn.
                    val dynamicValueText =
                        optionItemState.valueCurrency?.format()
                            ?: optionItemState.valueLabel?.resolve()

                    dynamicValueText?.let { text ->
                        Text(
                            text = text,
                            color =
                                when (optionItemState.colorScheme) {
                                    OptionItemColorScheme.DESTRUCTIVE -> MaterialTheme.colorScheme.error
                                    OptionItemColorScheme.POSITIVE -> MaterialTheme.colorScheme.primary
                                    // Here DEFAULT maps to primary, the same as POSITIVE, so
                                    // default and positive items show identically coloured values.
                                    OptionItemColorScheme.DEFAULT -> MaterialTheme.colorScheme.primary
                                },
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            style =
                                MaterialTheme.typography.labelLarge.copy(
                                    fontWeight = FontWeight.Bold,
                                ),
                        )
                    }
                }
            }
        }
    }
}
