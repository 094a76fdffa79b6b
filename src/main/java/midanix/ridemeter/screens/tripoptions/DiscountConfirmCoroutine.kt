/*
 * Suspending block that saves a discount on the view model's trip. It updates the existing
 * discount when the dialog carries its id, and applies a new one otherwise. On success the
 * returned trip replaces currentTrip and the dialog closes. Any failure, whether a failed Result
 * or a thrown exception, shows the discount error dialog. Cancellation is rethrown so the
 * coroutine stops.
 */
package midanix.ridemeter.screens.tripoptions

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

private class DiscountConfirmCoroutine(
    private val discountDialog: TripOptionsDialog.DiscountDialog,
    private val viewModel: TripOptionsViewModel,
    private val percentageValue: Float?,
    private val fixedValue: Float?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Both branches pass the percentage and fixed values exactly as given, and either may
            // be null.
            val result = if (discountDialog.existingDiscountId != null) {
                viewModel.tripRepository.updateDiscountOnTrip(
                    viewModel.tripId,
                    discountDialog.existingDiscountId,
                    discountDialog.type,
                    percentageValue,
                    fixedValue,
                    discountDialog.reason
                )
            } else {
                viewModel.tripRepository.applyDiscountToTrip(
                    viewModel.tripId,
                    discountDialog.type,
                    percentageValue,
                    fixedValue,
                    discountDialog.reason
                )
            }
            val throwable = result.exceptionOrNull()
            if (throwable == null) {
                val updated = result.getOrNull()
                viewModel.currentTrip = updated
                viewModel.onDismissDialog()
            } else {
                // The repository returns a cancellation as a failed Result; it is passed on too.
                if (throwable is CancellationException) throw throwable
                viewModel.showDiscountErrorDialog()
            }
        } catch (exception: Exception) {
            // The rethrow comes first so that a cancelled scope is not reported as a discount
            // error.
            if (exception is CancellationException) throw exception
            viewModel.showDiscountErrorDialog()
        }
    }
}
