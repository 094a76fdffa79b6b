/*
 * Adapts onStopLongPress into a (PlaceHistoryItem) -> Unit function object, which passes the
 * long-pressed stop's PlaceHistoryItem to the riding sheet view model unchanged.
 */
package midanix.ridemeter.screens.ridingv2

import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel

private class OnStopLongPress(
    private val viewModel: RidingSheetViewModel,
) : (PlaceHistoryItem) -> Unit {
    override fun invoke(placeHistoryItem: PlaceHistoryItem) {
        viewModel.onStopLongPress(placeHistoryItem)
    }
}
