/*
 * Draws the top bar's navigation button, whose click either leaves selection mode or goes back,
 * depending on the isSelectingFares flag.
 */
package midanix.ridemeter.custom_fare

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class TopAppBarNavigationIcon(
    private val isSelectingFares: Boolean,
    private val viewModel: ManageCustomFaresViewModel,
    private val navHostController: NavHostController
) {
    @Composable
    operator fun invoke() {
        // isSelectingFares is read at click time, but it is a val fixed at construction. The
        // caller must build a new instance when selection mode changes.
        IconButton(
            onClick = {
                if (isSelectingFares) {
                    viewModel.clearSelectedFares()
                } else {
                    navHostController.popBackStack()
                }
            },
            content = ComposableSingletons.ManageCustomFareScreenKt.`lambda-2`
        )
    }
}
