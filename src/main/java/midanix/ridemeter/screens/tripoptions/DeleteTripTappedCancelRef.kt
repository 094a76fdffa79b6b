/*
 * Callback wrapping the view model so invoking it triggers onDismissDialog.
 */
package midanix.ridemeter.screens.tripoptions

private class DeleteTripTappedCancelRef(
    private val viewModel: TripOptionsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.onDismissDialog()
    }
}
