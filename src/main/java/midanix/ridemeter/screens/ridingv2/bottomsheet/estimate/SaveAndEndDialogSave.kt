/*
 * No-argument callback that calls the view model's saveTripAndEnd each time it is invoked.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

private class SaveAndEndDialogSave(
    private val viewModel: EstimateRidingSheetViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.saveTripAndEnd()
    }
}
