/*
 * No-argument callback that closes the view model's general alert dialog, leaving the trip neither
 * saved nor discarded.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

private class SaveOrDiscardDialogDismiss(
    private val viewModel: EstimateRidingSheetViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissGeneralAlertDialog()
    }
}
