/*
 * Adapts onBottomSheetHeightChanged into an (Int) -> Unit function object, which passes the
 * received height to the view model unchanged.
 */
package midanix.ridemeter.screens.ridingv2

import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel

private class OnBottomSheetHeightChanged(
    private val viewModel: RidingSheetViewModel,
) : (Int) -> Unit {
    override fun invoke(height: Int) {
        viewModel.onBottomSheetHeightChanged(height)
    }
}
