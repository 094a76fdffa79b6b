/*
 * Reports a failed receipt send by logging an analytics event and then sending a toast effect with
 * the receipt-send-failed message.
 */
package midanix.ridemeter.receipt

import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics
import midanix.ridemeter.R

class SendReceiptViewModelSendEmailFailure internal constructor(
    private val viewModel: SendReceiptViewModel,
) {

    suspend fun run() {
        // The event is logged before the effect is sent, so it is recorded even if the send
        // suspends.
        FirebaseAnalytics.getInstance(viewModel.getApplication<Application>())
            .logEvent("post_receipt_fail", null)
        viewModel._viewEffects.send(
            SendReceiptViewModel.ViewEffects.ShowToast(
                viewModel.getApplication<Application>().getString(
                    R.string.receipt_send_failed,
                ),
            ),
        )
    }
}
