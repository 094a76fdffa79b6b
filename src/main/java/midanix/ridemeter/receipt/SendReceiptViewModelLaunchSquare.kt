/*
 * Handles the Square payment choice: when the flag is set it logs an analytics event and consumes
 * a rewarded pro token, then sends a view effect carrying the trip total.
 */
package midanix.ridemeter.receipt

import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics
import midanix.ridemeter.models.Cost

class SendReceiptViewModelLaunchSquare internal constructor(
    private val decrementMeterProToken: Boolean,
    private val viewModel: SendReceiptViewModel,
    private val cost: Cost,
) {

    suspend fun run() {
        if (decrementMeterProToken) {
            FirebaseAnalytics.getInstance(viewModel.getApplication<Application>())
                .logEvent("consumed_token_square", null)
            viewModel.dataStoreRepository.consumeRewardedProToken()
        }

        // Sent only after any token step has finished.
        viewModel._viewEffects.send(
            SendReceiptViewModel.ViewEffects.LaunchSquare(
                cost.totalCost,
            ),
        )
    }
}
