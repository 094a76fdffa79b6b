/*
 * Asks the user to confirm switching the taxi meter from distance fees to a per-minute wait time
 * fee, and reports the answer through two callbacks.
 */
package midanix.ridemeter.support

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

/**
 * waitTimeFee goes into the message string resource unchanged, so callers pass it already
 * formatted for display.
 */
@Composable
fun StartWaitTimeFeeDialog(
    waitTimeFee: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirming calls onConfirm and then onDismiss, so the dialog closes without onConfirm having
    // to close it; back presses, outside taps and the no button call only onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            FilledTonalButton(
                onClick = {
                    onConfirm()
                    onDismiss()
                },
            ) {
                Text(stringResource(R.string.yes_start_wait_time))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.no_continue_with_taxi_meter))
            }
        },
        title = {
            Text(stringResource(R.string.start_wait_time))
        },
        text = {
            Text(
                stringResource(
                    R.string.if_you_start_the_wait_time_the_taxi_meter_will_stop_accumulating_distance_fees_and_the_wait_time_fee_will_start_at_per_minute_do_you_want_to_start_the_wait_time_now,
                    waitTimeFee,
                ),
            )
        },
    )
}
