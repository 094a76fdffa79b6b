/*
 * Reports a successful receipt send: logs a success event, optionally logs a token event and
 * consumes a rewarded pro token, then sends a receipt-sent toast effect.
 */
package midanix.ridemeter.receipt

import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics
import midanix.ridemeter.R

class SendReceiptViewModelSendEmailSuccess internal constructor(
    private val viewModel: SendReceiptViewModel,
    private val shouldConsumeToken: Boolean,
) {

    suspend fun run() {
        FirebaseAnalytics.getInstance(viewModel.getApplication<Application>())
            .logEvent("post_receipt_success", null)

        // The success event is logged in every case, but the token step runs only when the caller
        // asked for it.
        if (shouldConsumeToken) {
            FirebaseAnalytics.getInstance(viewModel.getApplication<Application>())
                .logEvent("consumed_token_post_receipt", null)

            viewModel.dataStoreRepository.consumeRewardedProToken()
        }

        viewModel._viewEffects.send(
            SendReceiptViewModel.ViewEffects.ShowToast(viewModel.getApplication<Application>().getString(R.string.receipt_sent)),
        )
    }
}
