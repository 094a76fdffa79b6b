/*
 * No-argument callback that closes the view model's general alert dialog when invoked, leaving the
 * trip unsaved.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

private class SaveAndEndDialogDismiss(
    private val viewModel: EstimateRidingSheetViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissGeneralAlertDialog()
    }
}
