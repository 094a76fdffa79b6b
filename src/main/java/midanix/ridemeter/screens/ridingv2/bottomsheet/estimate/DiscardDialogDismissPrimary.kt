/*
 * No-argument callback that closes the view model's general alert dialog each time it is invoked.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

private class DiscardDialogDismissPrimary(
    private val viewModel: EstimateRidingSheetViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissGeneralAlertDialog()
    }
}
