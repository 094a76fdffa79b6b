/*
 * No-argument callback that calls saveTripAndEnd on the view model, the same action as
 * SaveAndEndDialogSave.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

private class SaveOrDiscardDialogSave(
    private val viewModel: EstimateRidingSheetViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.saveTripAndEnd()
    }
}
