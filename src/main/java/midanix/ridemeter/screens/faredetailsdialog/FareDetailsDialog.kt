/*
 * A dialog view model is created per fare, the fare is pushed into it from a LaunchedEffect, and
 * BaseView draws its fareDetails as label and value rows. BaseView also receives onDismiss as the
 * back action.
 */
package midanix.ridemeter.screens.faredetailsdialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import midanix.ridemeter.models.Fare
import midanix.ridemeter.screens.base.BaseView
import midanix.ridemeter.screens.base.uistate.resolve

/** Dialog with the rates of one fare (per minute, base, extra fees, minimum fare, per distance). */
@Composable
fun FareDetailsDialog(
    navController: NavController,
    fare: Fare,
    onDismiss: () -> Unit,
) {
    // The key includes fare.id, so each fare gets its own instance in the same store; without it,
    // a second fare would reuse the first fare's view model.
    val viewModel: FareDetailsDialogViewModel =
        viewModel(key = "fare_details_dialog_" + fare.id, factory = FareDetailsDialogViewModel.Factory())
    // setFare runs on first composition and again whenever a different fare is passed. Until then,
    // the rows are whatever the view model's initial state holds.
    LaunchedEffect(fare) { viewModel.setFare(fare) }
    BaseView(
        testTag = viewModel.testTag,
        viewModel = viewModel,
        navController = navController,
        onNavigateBack = onDismiss,
    ) { uiState ->
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each line label is resolved during composition, while the value is already a
            // formatted string.
            uiState.fareDetails.forEach { lineItem ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(lineItem.label.resolve(), style = MaterialTheme.typography.bodyMedium)
                    Text(lineItem.value, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
