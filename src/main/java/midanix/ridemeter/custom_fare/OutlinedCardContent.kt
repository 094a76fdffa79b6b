/*
 * Lays out a list item with fixed headline and supporting content. Its trailing slot holds the
 * upgrade chip, which gets the same view model and Context.
 */
package midanix.ridemeter.custom_fare

import android.content.Context
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable

internal class OutlinedCardContent(
    private val viewModel: ManageCustomFaresViewModel,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        ListItem(
            headlineContent = ComposableSingletons.ManageCustomFareScreenKt.`lambda-5`,
            supportingContent = ComposableSingletons.ManageCustomFareScreenKt.`lambda-6`,
            trailingContent = { SuggestionChipContent(viewModel, context)() }
        )
    }
}
