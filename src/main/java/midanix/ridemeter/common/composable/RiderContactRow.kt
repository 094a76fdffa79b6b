/*
 * Lays out a rider's name above two outlined buttons in a full-width column; each button passes
 * its click to the matching callback and holds no state of its own.
 */
package midanix.ridemeter.common.composable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The rider's name with a "call" and a "message" button beneath it.
 */
@Composable
fun RiderContactRow(
    name: String,
    onCallClick: () -> Unit,
    onMessageClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, and the test tag lets UI tests find the whole row.
    Column(
        modifier = modifier.fillMaxWidth().testTag("rider_contact_row"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = name, style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button content comes from fixed composables, so only the click callbacks vary
            // with the arguments.
            OutlinedButton(onClick = onCallClick, content = ComposableSingletonsRiderContactRowKt.lambda337702000)
            OutlinedButton(onClick = onMessageClick, content = ComposableSingletonsRiderContactRowKt.lambda1163542361)
        }
    }
}
