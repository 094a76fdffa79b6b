/*
 * Shows the Financial Details screen through BaseView. It supplies a top bar with a fixed title
 * and a back icon, an empty bottom bar, and prebuilt error and success content.
 */
package midanix.ridemeter.screens.financialdetails

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import midanix.ridemeter.screens.base.BackNavigationIcon
import midanix.ridemeter.screens.base.BaseView

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FinancialDetailsScreen(
    navController: NavController,
    viewModel: FinancialDetailsViewModel = viewModel(factory = FinancialDetailsViewModel.Factory()),
) {
    BaseView(
        testTag = "financial_details_screen",
        viewModel = viewModel,
        navController = navController,
        topBar = { _ ->
            TopAppBar(
                title = {
                    Text(text = "Financial Details")
                },
                navigationIcon = { BackNavigationIcon(viewModel) },
            )
        },
        bottomBar = {},
        errorContent = ComposableSingletonsFinancialDetailsScreenKt.actionLambda,
        successContent = ComposableSingletonsFinancialDetailsScreenKt.contentLambda,
    )
}
