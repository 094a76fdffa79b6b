/*
 * Shows a welcome dialog whose only content is a centered description text, placed inside the
 * shared BaseView along with its view model, navigation controller and back callback.
 */
package midanix.ridemeter.screens.fleetwelcomedialog

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.BaseView

@Composable
fun FleetWelcomeDialog(
    navController: NavHostController,
    onDismiss: (() -> Unit)? = null,
    onNavigateBack: () -> Unit
) {
    // The factory passes the optional onDismiss callback into the view model; an existing instance
    // for the same owner is reused, so the factory's callback only applies when the view model is
    // first created.
    val viewModel: FleetWelcomeDialogViewModel =
        viewModel(factory = FleetWelcomeDialogViewModel.Factory(onDismiss))

    BaseView(
        testTag = "fleet_welcome_dialog_base",
        viewModel = viewModel,
        navController = navController,
        onNavigateBack = onNavigateBack,
    ) {
        Text(
            text = stringResource(R.string.welcome_to_meter_description),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}
