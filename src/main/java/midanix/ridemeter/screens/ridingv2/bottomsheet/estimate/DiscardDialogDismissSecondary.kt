/*
 * No-argument callback that closes the view model's general alert dialog; its behavior matches
 * DiscardDialogDismissPrimary.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet.estimate

private class DiscardDialogDismissSecondary(
    private val viewModel: EstimateRidingSheetViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissGeneralAlertDialog()
    }
}
