/*
 * Adapts onHeaderHeightChanged into an (Int) -> Unit function object, which hands the received
 * header height to the view model unchanged.
 */
package midanix.ridemeter.screens.ridingv2

import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel

private class OnHeaderHeightChanged(
    private val viewModel: RidingSheetViewModel,
) : (Int) -> Unit {
    override fun invoke(headerHeight: Int) {
        viewModel.onHeaderHeightChanged(headerHeight)
    }
}
