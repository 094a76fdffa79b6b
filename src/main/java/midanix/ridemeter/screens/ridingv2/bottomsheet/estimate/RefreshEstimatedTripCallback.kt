/*
 * Wraps refreshEstimatedTrip as a no-argument function that forwards each call to the view model.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

internal class RefreshEstimatedTripCallback(
  private val receiver: EstimateRidingSheetViewModel
) :
  () -> Unit {
  override
  fun invoke() {
    receiver.refreshEstimatedTrip()
  }
}
