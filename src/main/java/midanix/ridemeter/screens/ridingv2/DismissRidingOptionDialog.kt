/*
 * Adapts the view model's dismissRidingOptionDialog call into a no-argument function object that
 * can be passed wherever a () -> Unit is expected.
 */
package midanix.ridemeter.screens.ridingv2

import midanix.ridemeter.screens.ridingv2.bottomsheet.RidingSheetViewModel

private class DismissRidingOptionDialog(
    private val viewModel: RidingSheetViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissRidingOptionDialog()
    }
}
