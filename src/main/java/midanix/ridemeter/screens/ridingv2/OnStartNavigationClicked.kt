/*
 * Wraps the view model's onStartNavigationClicked in a no-argument function object, so it can be
 * passed as a click callback.
 */
package midanix.ridemeter.screens.ridingv2

import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel

private class OnStartNavigationClicked(
    private val viewModel: RidingSheetViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onStartNavigationClicked()
    }
}
