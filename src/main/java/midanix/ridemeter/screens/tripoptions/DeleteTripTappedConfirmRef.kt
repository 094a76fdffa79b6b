/*
 * Zero-argument callback that forwards each call to the view model's onConfirmDeleteTrip.
 */
package midanix.ridemeter.screens.tripoptions

private class DeleteTripTappedConfirmRef(
    private val viewModel: TripOptionsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.onConfirmDeleteTrip()
    }
}
