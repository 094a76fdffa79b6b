/*
 * Renders a ReceiptState as a vertical receipt: an optional header, an optional upgrade prompt,
 * one row per line item, and then a bold total row. Every value arrives as ready-made text, so
 * this composable does no arithmetic or formatting and only decides which sections appear. Each
 * section is dropped when its data is empty or null. The prompt row records an analytics event
 * through the AnalyticsRepository singleton before it runs the state's callback.
 */
package midanix.ridemeter.screens.base.uistate.component.receipt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import midanix.ridemeter.R
import midanix.ridemeter.repository.AnalyticsRepository

@Composable
fun ReceiptFromState(receiptState: ReceiptState, modifier: Modifier = Modifier) {
    // The test tag comes from the state, so UI tests can find each receipt by whatever tag its
    // state carries.
    Column(modifier = modifier.testTag(receiptState.testTag)) {

        // This outer check keeps the padded header column, and its 12dp vertical space, out of the
        // layout when there is neither a title nor any subtitle.
        if (receiptState.title.isNotEmpty() || receiptState.subtitles.isNotEmpty()) {
            Column(modifier = Modifier.padding(vertical = 12.dp)) {
                // With subtitles but an empty title, only the subtitle lines are shown.
                if (receiptState.title.isNotEmpty()) {
                    Text(
                        text = receiptState.title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                }
                receiptState.subtitles.forEach {
                    Text(text = it, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // Both conditions must hold, so if showUpgradePrompt is true but there is no callback, no
        // prompt is drawn.
        if (receiptState.showUpgradePrompt && receiptState.onUpgradePromptClick != null) {
            ListItem(
                headlineContent = { Text(stringResource(R.string.upgrade_to_meter_pro_to_screenshot_receipts_and_more)) },
                modifier = Modifier.clickable(onClick = {
                    AnalyticsRepository.getInstance().track("upgrade_prompt_click", JSONObject().apply {
                        put("source", "receipt_screenshot")
                        put("location", "receipt_component")
                    })
                    receiptState.onUpgradePromptClick.invoke()
                }).background(MaterialTheme.colorScheme.primaryContainer),
                trailingContent = {
                    SuggestionChip(
                        onClick = { receiptState.onUpgradePromptClick.invoke() },
                        label = { Text(stringResource(R.string.upgrade)) },
                    )
                },
            )
        }

        // Line items are drawn in list order, and an empty list draws no rows.
        for (lineItem in receiptState.lineItems) {
            // SpaceBetween pins the name to the start and the amount to the end of the full-width
            // row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = lineItem.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = lineItem.formattedAmount,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // A null total leaves out the whole total row, including its label.
        receiptState.formattedTotal?.let { total ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label and the amount both use bold titleMedium, which sets the total apart
                // from the bodyMedium line items.
                Text(
                    text = stringResource(R.string.total),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = total,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }

    }
}
