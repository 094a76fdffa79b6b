/*
 * Shows the resume-ride dialog: it gets its view model from a factory given the current context
 * and collects that model's UI state.
 */
package midanix.ridemeter.screens.resumeride

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import midanix.ridemeter.screens.base.BaseView

@Composable
fun ResumeRideDialog(navController: NavController) {
    val context = LocalContext.current

    val viewModel: ResumeRideViewModel = viewModel(factory = ResumeRideViewModel.Factory(context = context))

    val uiState by viewModel.uiState.collectAsState()

    // The base view, with an empty body, is composed only while an alert is set; collectAsState
    // recomposes on each change, so clearing the alert removes the dialog.
    if (uiState.generalAlertDialog != null){
        BaseView(
            testTag = "resume_ride_dialog",
            viewModel = viewModel,
            navController = navController
        ) {
        }
    }
}
