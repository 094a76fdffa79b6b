/*
 * Sends only the receipt-send-failed toast effect, with no analytics event, and resolves the
 * message from the application passed in rather than the view model's.
 */
package midanix.ridemeter.receipt

import android.app.Application
import midanix.ridemeter.R

class SendReceiptViewModelSendEmailFailureToast internal constructor(
    private val viewModel: SendReceiptViewModel,
    private val application: Application,
) {

    suspend fun run() {
        viewModel._viewEffects.send(
                SendReceiptViewModel.ViewEffects.ShowToast(
                    application.getString(
                        R.string.receipt_send_failed,
                    ),
                ),
            )
    }
}
