/*
 * Adapts onRemoveStop into a (PlaceHistoryItem) -> Unit function object, which passes the given
 * stop's PlaceHistoryItem to the riding sheet view model unchanged.
 */
package midanix.ridemeter.screens.ridingv2

import midanix.ridemeter.models.PlaceHistoryItem
import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel

private class OnRemoveStop(
    private val viewModel: RidingSheetViewModel,
) : (PlaceHistoryItem) -> Unit {
    override fun invoke(placeHistoryItem: PlaceHistoryItem) {
        viewModel.onRemoveStop(placeHistoryItem)
    }
}
