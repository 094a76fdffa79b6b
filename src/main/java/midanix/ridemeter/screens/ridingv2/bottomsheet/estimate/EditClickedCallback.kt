/*
 * Wraps the view model's onEditClicked as a no-argument function that forwards each call.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

internal class EditClickedCallback(
  private val receiver: EstimateRidingSheetViewModel
) :
  () -> Unit {
  override
  fun invoke() {
    receiver.onEditClicked()
  }
}
