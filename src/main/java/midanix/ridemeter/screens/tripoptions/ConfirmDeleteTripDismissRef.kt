/*
 * Zero-argument callback that forwards each call to the view model's onDismissDialog.
 */
package midanix.ridemeter.screens.tripoptions

private class ConfirmDeleteTripDismissRef(
    private val viewModel: TripOptionsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.onDismissDialog()
    }
}
