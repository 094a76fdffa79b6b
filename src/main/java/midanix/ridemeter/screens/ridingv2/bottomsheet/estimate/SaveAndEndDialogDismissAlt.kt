/*
 * Alternate no-argument callback that, like SaveAndEndDialogDismiss, closes the view model's
 * general alert dialog.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

private class SaveAndEndDialogDismissAlt(
    private val viewModel: EstimateRidingSheetViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissGeneralAlertDialog()
    }
}
