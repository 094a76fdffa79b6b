/*
 * Wraps onFareSelected as a one-argument function that passes each selected Fare to the view
 * model.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

import midanix.ridemeter.models.Fare

internal class FareSelectedCallback(
  private val receiver: EstimateRidingSheetViewModel
) :
  (Fare) -> Unit {
  override
  fun invoke(fare: Fare) {
    receiver.onFareSelected(fare)
  }
}
