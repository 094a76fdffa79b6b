/*
 * Wraps onRideServiceSelected as a one-argument function that passes the chosen RideService
 * unchanged to the view model.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

import midanix.ridemeter.screens.ridingv2.bottomsheet.RideService

internal class RideServiceSelectedCallback(
  private val receiver: EstimateRidingSheetViewModel
) :
  (RideService) -> Unit {
  override
  fun invoke(rideService: RideService) {
    receiver.onRideServiceSelected(rideService)
  }
}
