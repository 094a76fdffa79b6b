/*
 * Parameterless callback whose every invocation runs the view model's onDismissDialog.
 */
package midanix.ridemeter.screens.tripoptions

private class DeleteTripTappedDismissRef(
    private val viewModel: TripOptionsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.onDismissDialog()
    }
}
