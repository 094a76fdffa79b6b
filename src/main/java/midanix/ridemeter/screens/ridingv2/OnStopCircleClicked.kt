/*
 * Wraps the view model's onStopCircleClicked in a no-argument function object, so it can serve as
 * a click callback.
 */
package midanix.ridemeter.screens.ridingv2

import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel

private class OnStopCircleClicked(
    private val viewModel: RidingSheetViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onStopCircleClicked()
    }
}
