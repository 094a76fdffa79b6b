/*
 * Wraps the view model's onDialogEstimateClicked as a no-argument function that forwards each
 * call.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

internal class DialogEstimateClickedCallback(
  private val receiver: EstimateRidingSheetViewModel
) :
  () -> Unit {
  override
  fun invoke() {
    receiver.onDialogEstimateClicked()
  }
}
