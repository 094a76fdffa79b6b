/*
 * Wraps the view model's onNavCameraModeToggleClicked in a no-argument function object, so it can
 * serve as a click callback.
 */
package midanix.ridemeter.screens.ridingv2

import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel

private class OnNavCameraModeToggleClicked(
    private val viewModel: RidingSheetViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onNavCameraModeToggleClicked()
    }
}
