/*
 * Renders one stop of a trip as a row: a round numbered badge, the stop's name and optional
 * address, and an optional remove button, plus a short vertical line drawn between stops. StopItem
 * takes a 1-based stop number and an optional 0-based selected position, and dims every stop but
 * the selected one. Taps and long presses are passed the row's TripLocation, and the row becomes
 * tappable only when a handler is given. StopConnector holds no state and is meant to sit between
 * two StopItem rows.
 */
package midanix.ridemeter.common.composable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import midanix.ridemeter.common.util.StopColorUtils
import midanix.ridemeter.models.TripLocation

@Composable
fun StopItem(
    index: Int,
    location: TripLocation,
    selectedIndex: Int? = null,
    modifier: Modifier = Modifier,
    onClick: ((TripLocation) -> Unit)? = null,
    onLongClick: ((TripLocation) -> Unit)? = null,
    onRemove: ((TripLocation) -> Unit)? = null,
    showRemove: Boolean = false
) {
    // index is 1-based and selectedIndex is 0-based, so selectedIndex 2 marks the stop numbered 3
    // as current; a null selection is read as 0, which makes stop 1 current.
    val isCurrent = (selectedIndex ?: 0) + 1 == index
    // When a selection exists, every stop but the current one is dimmed
    val itemAlpha = when {
        // Checked before isCurrent so that, with no selection, every stop is drawn at full opacity
        // even though stop 1 counts as current.
        selectedIndex == null -> 1f
        isCurrent -> 1f
        else -> 0.6f
    }

    Row(
        modifier = modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Alpha is set on this inner row only, so the remove button keeps full opacity on dimmed
        // stops; weight(1f) lets the text take the free width and pushes the button to the end.
        Row(
            modifier = Modifier
                .weight(1f)
                .alpha(itemAlpha),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The badge color depends only on the stop number, while the number's color is the
            // same for every stop.
            val baseColor = StopColorUtils.getStopColor(index)
            val numberColor = StopColorUtils.getStopTextColor()

            Card(
                modifier = Modifier.size(32.dp),
                shape = CircleShape,
                colors = CardDefaults.cardColors(containerColor = baseColor)
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "$index",
                        color = numberColor,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(Modifier.width(12.dp))

            // The tap wrapper is added when either handler exists; a missing one becomes a no-op
            // through the safe call, so a long-press-only row still ignores plain taps.
            if (onClick != null || onLongClick != null) {
                BouncyTappable(
                    modifier = Modifier
                        .weight(1f),
                    onClick = { onClick?.invoke(location) },
                    onLongPress = { onLongClick?.invoke(location) }
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A stop with no name still shows a placeholder line, so the row never
                        // collapses to nothing.
                        Text(
                            text = location.name ?: "Unknown Location",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium
                        )

                        // With a null address the second line is left out rather than drawn empty.
                        location.address?.let {
                            Text(
                                text = it,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            } else {
                // Same content as the tappable branch, but with no touch handling.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = location.name ?: "Unknown Location",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium
                    )

                    location.address?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }

        // Both conditions are needed: showRemove with a null onRemove shows no button, and
        // onRemove can be called directly here because the check has already ruled out null.
        if (showRemove && onRemove != null) {
            IconButton(
                modifier = Modifier.size(32.dp),
                onClick = { onRemove.invoke(location) }
            ) {
                Icon(
                    modifier = Modifier.size(18.dp),
                    imageVector = Icons.Default.Close,
                    contentDescription = "Remove Stop",
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

@Composable
fun StopConnector(
    modifier: Modifier = Modifier
) {
    // Padding is applied before the width, so the 2dp width is the line itself, placed 16dp in,
    // which is about the middle of the 32dp badge above it.
    Box(
        modifier = modifier
            .padding(start = 16.dp)
            .width(2.dp)
            .height(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // fillMaxHeight stretches the divider over the box's fixed 16dp height, which sets the gap
        // between two stop rows.
        VerticalDivider(
            modifier = Modifier.fillMaxHeight(),
            thickness = 2.dp,
            color = MaterialTheme.colorScheme.outline
        )
    }
}
