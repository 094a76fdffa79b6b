/*
 * Shows a label string as Compose text with 6 dp of end padding.
 */
package midanix.ridemeter.receipt

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class LabelTextContent(
    private val labelText: String,
) : @Composable (BoxScope) -> Unit {
    /**
     * The BoxScope parameter only matches the slot signature, and the text does not use any of its
     * alignment.
     */
    @Composable
    override fun invoke(boxScope: BoxScope) {
        Text(
            text = labelText,
            modifier =
                Modifier
                    .padding(end = 6.dp),
        )
    }
}
