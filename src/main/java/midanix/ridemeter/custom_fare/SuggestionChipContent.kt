/*
 * Draws a suggestion chip with a fixed label whose click forwards the held Context to the view
 * model's upgrade handler.
 */
package midanix.ridemeter.custom_fare

import android.content.Context
import androidx.compose.material3.SuggestionChip
import androidx.compose.runtime.Composable

internal class SuggestionChipContent(
    private val viewModel: ManageCustomFaresViewModel,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        SuggestionChip(
            onClick = { viewModel.onUpgradeClicked(context) },
            label = ComposableSingletons.ManageCustomFareScreenKt.`lambda-7`
        )
    }
}
