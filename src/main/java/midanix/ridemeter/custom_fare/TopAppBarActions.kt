/*
 * Draws the single top bar action button. In selection mode it deletes the selected fares;
 * otherwise it asks the view model to start adding a fare.
 */
package midanix.ridemeter.custom_fare

import android.content.Context
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class TopAppBarActions(
    private val isSelectingFares: Boolean,
    private val viewModel: ManageCustomFaresViewModel,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        // Only one of the two buttons is ever shown, and the flag is fixed per instance. Both
        // click handlers forward the held Context to the view model call.
        if (isSelectingFares) {
            IconButton(
                onClick = { viewModel.deleteSelectedFares(context) },
                content = ComposableSingletons.ManageCustomFareScreenKt.`lambda-3`
            )
        } else {
            IconButton(
                onClick = { viewModel.onAddCustomFareClicked(context) },
                content = ComposableSingletons.ManageCustomFareScreenKt.`lambda-4`
            )
        }
    }
}
