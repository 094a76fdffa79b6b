/*
 * No-argument callback that opens the view model's discard confirmation dialog rather than
 * discarding directly.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

private class SaveOrDiscardDialogDiscard(
    private val viewModel: EstimateRidingSheetViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.showDiscardConfirmationDialog()
    }
}
