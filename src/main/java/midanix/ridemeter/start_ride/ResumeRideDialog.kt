/*
 * Asks whether to resume or clear an unfinished ride while the caller-owned flag is true; each
 * button calls the view model with the current context, then lowers the flag so the dialog leaves
 * on the next recomposition.
 */
package midanix.ridemeter.start_ride

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

@Composable
fun ResumeRideDialog(
    viewModel: StartRideViewModel,
    openDialog: MutableState<Boolean>
) {
    // Read during composition because the click lambdas run outside it and cannot read this
    // composition local.
    val context = LocalContext.current

    if (openDialog.value) {
        // Tapping outside or pressing back only hides the dialog and, unlike Clear, leaves the
        // last ride alone.
        AlertDialog(
            onDismissRequest = { openDialog.value = false },
            confirmButton = {
                FilledTonalButton(
                    onClick = {
                        viewModel.resumeRide(context)
                        openDialog.value = false
                    }
                ) {
                    Text(text = stringResource(R.string.resume))
                }
            },
            title = {
                Text(text = stringResource(id = R.string.last_unfinished_ride_dialog_title))
            },
            text = {
                Text(text = stringResource(id = R.string.last_unfinished_ride_dialog_message))
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        viewModel.clearLastRide(context)
                        openDialog.value = false
                    }
                ) {
                    // Clear sits in the dismiss slot, as the lower-emphasis choice.
                    Text(text = stringResource(R.string.clear))
                }
            }
        )
    }
}
