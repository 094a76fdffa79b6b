/*
 * Holds a prebuilt "add stop" row: a 32 dp circular card with a centred plus icon, a 16 dp gap,
 * then the add_stop label filling the remaining width. The row lambda reads the private icon
 * lambda as card content, so both are single object-level values shared by every caller.
 */
package midanix.ridemeter.screens.base.uistate.component.stopslist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

/**
 * As an object, each lambda below is created once and the same instance is reused by every caller.
 */
object ComposableSingletons {
    /**
     * The padding is 0 dp horizontally and 8 dp vertically. Modifier.weight(1f) confines the label
     * column to the width left after the 32 dp card and 16 dp spacer.
     */
    internal val stopRowContent: @Composable () -> Unit = {
        Row(
            Modifier.fillMaxWidth().padding(0.dp, 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            content = {
                Card(
                    Modifier.size(32.dp),
                    shape = CircleShape,
                    colors =
                        CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        ),
                    content = cardIconContent,
                )
                Spacer(Modifier.width(16.dp))
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = {
                        Text(
                            stringResource(R.string.add_stop),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    },
                )
            },
        )
    }

    /**
     * Declared after stopRowContent but still set when read, because the row lambda only reads
     * this field when it is composed, after object initialization has finished. The Box fills the
     * 32 dp card and centres the 16 dp icon, leaving 8 dp on each side.
     */
    private val cardIconContent: @Composable ColumnScope.() -> Unit = {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center, content = {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = stringResource(R.string.add_stop),
                    Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            })
        }
}
