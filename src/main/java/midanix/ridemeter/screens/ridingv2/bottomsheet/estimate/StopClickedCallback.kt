/*
 * Wraps onStopClicked as a one-argument function that passes each tapped PlaceHistoryItem
 * unchanged to the view model.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

import midanix.ridemeter.models.PlaceHistoryItem

internal class StopClickedCallback(
  private val receiver: EstimateRidingSheetViewModel
) :
  (PlaceHistoryItem) -> Unit {
  override
  fun invoke(place: PlaceHistoryItem) {
    receiver.onStopClicked(place)
  }
}
