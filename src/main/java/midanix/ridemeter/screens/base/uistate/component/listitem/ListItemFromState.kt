/*
 * Renders a ListItemState as a Material 3 list item. ComponentFromState supplies the modifier, the
 * click callbacks and a read-only flag, and this code turns them into a click modifier before
 * filling the headline, overline, supporting, leading and trailing slots from the state. Each
 * optional slot stays empty when its state field is null. The trailing slot picks a switch,
 * checkbox, icon, row of icon buttons or chip based on the ListItemTrailingContent subtype. The
 * color scheme changes only the headline text and the leading icon tint.
 */
package midanix.ridemeter.screens.base.uistate.component.listitem

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import midanix.ridemeter.screens.base.uistate.resolve
import midanix.ridemeter.screens.base.uistate.component.ComponentFromState
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonFromState

@Composable fun ListItemFromState(
  listItemState: ListItemState,
  modifier: Modifier = Modifier,
) {
  ComponentFromState(
    componentState = listItemState,
    modifier = modifier,
  ) { safeModifier: Modifier, onClick: (() -> Unit)?, onLongClick: (() -> Unit)?, readOnly: Boolean ->
    val clickableModifier = when {
      // Read-only items get no click handling even when callbacks exist, and a long-click is wired
      // only when a plain click exists too, so onLongClick on its own is ignored.
      !readOnly && onLongClick != null && onClick != null ->
        Modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick)
      !readOnly && onClick != null -> Modifier.combinedClickable(onClick = onClick)
      else -> Modifier
    }
    ListItem(
      headlineContent = {
        Text(
          text = listItemState.headlineText.resolve(),
          color = when (listItemState.colorScheme) {
            // ERROR paints the headline in the theme's error color, while DEFAULT keeps the
            // content color that ListItem already provides.
            ListItemColorScheme.ERROR -> MaterialTheme.colorScheme.error
            ListItemColorScheme.DEFAULT -> LocalContentColor.current
          },
        )
      },
      modifier = safeModifier
        .testTag(
            tag = listItemState.testTag,
        ).then(clickableModifier),
      overlineContent = listItemState.overlineText?.let { overlineText ->
        {
          // Mapping a null overlineText to a null lambda leaves the slot out entirely rather than
          // showing empty text; the supporting text below works the same way.
          Text(text = overlineText.resolve())
        }
      },
      supportingContent = listItemState.supportingText?.let { supportingText ->
        {
          Text(text = supportingText.resolve())
        }
      },
      leadingContent = listItemState.leadingIcon?.let { iconWrapper ->
        {
          // The icon is decorative, with no content description. Its DEFAULT tint is onSurface
          // rather than the inherited content color used for the headline.
          Icon(
            imageVector = iconWrapper.resolve(),
            contentDescription = null,
            tint = when (listItemState.colorScheme) {
              ListItemColorScheme.DEFAULT -> MaterialTheme.colorScheme.onSurface
              ListItemColorScheme.ERROR -> MaterialTheme.colorScheme.error
            },
          )
        }
      },
      trailingContent = listItemState.trailingContent?.let { trailingContent ->
        {
          when (trailingContent) {
            is ListItemTrailingContent.Switch -> {
              // Switch and checkbox take their checked value and callback straight from the state;
              // the readOnly flag does not disable them.
              Switch(
                checked = trailingContent.checked,
                onCheckedChange = trailingContent.onCheckedChange,
              )
            }

            is ListItemTrailingContent.Checkbox -> {
              Checkbox(
                checked = trailingContent.checked,
                onCheckedChange = trailingContent.onCheckedChange,
              )
            }

            is ListItemTrailingContent.Icon -> {
              // The content description is resolved only when present, so a null leaves the icon
              // without a spoken label.
              Icon(
                imageVector = trailingContent.iconWrapper.resolve(),
                contentDescription = trailingContent.contentDescription?.let { it.resolve() },
                tint = MaterialTheme.colorScheme.onSurface,
              )
            }

            is ListItemTrailingContent.IconButtons -> {
              Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
              ) {
                // Each button is sized to 32 dp. With three buttons, spacers follow indices 0 and
                // 1, giving a row 3 × 32 + 2 × 4 = 104 dp wide.
                trailingContent.iconButtons.forEachIndexed { index, iconButtonState ->
                  IconButtonFromState(
                    iconButtonState = iconButtonState,
                    modifier = Modifier.size(32.dp),
                  )

                  // Spacing only between buttons, not after the last one
                  if (index < trailingContent.iconButtons.size - 1) {
                    Spacer(modifier = Modifier.width(4.dp))
                  }
                }
              }
            }

            is ListItemTrailingContent.Chip -> {
              // A null onClick still leaves the chip clickable with no effect; whether it reacts
              // at all is decided by enabled.
              SuggestionChip(
                label = { Text(text = trailingContent.text.resolve()) },
                onClick = { trailingContent.onClick?.invoke() },
                enabled = trailingContent.enabled
              )
            }
          }
        }
      },
    )
  }
}
