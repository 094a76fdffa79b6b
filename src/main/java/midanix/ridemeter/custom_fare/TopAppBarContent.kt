/*
 * Builds the top app bar from a fixed title plus the navigation icon and actions classes. Each
 * gets the same selection flag and view model, so both switch modes together.
 */
package midanix.ridemeter.custom_fare

import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class TopAppBarContent(
    private val isSelectingFares: Boolean,
    private val viewModel: ManageCustomFaresViewModel,
    private val navHostController: NavHostController,
    private val context: Context
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The slot lambdas create fresh helper instances whenever they compose, so the helpers
        // always use this object's constructor values.
        TopAppBar(
            title = ComposableSingletons.ManageCustomFareScreenKt.`lambda-1`,
            navigationIcon = { TopAppBarNavigationIcon(isSelectingFares, viewModel, navHostController)() },
            actions = { TopAppBarActions(isSelectingFares, viewModel, context)() }
        )
    }
}
