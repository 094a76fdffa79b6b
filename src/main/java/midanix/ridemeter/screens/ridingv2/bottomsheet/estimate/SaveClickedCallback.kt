/*
 * Wraps the view model's onSaveClicked as a no-argument function that forwards each call.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

internal class SaveClickedCallback(
  private val receiver: EstimateRidingSheetViewModel
) :
  () -> Unit {
  override
  fun invoke() {
    receiver.onSaveClicked()
  }
}
