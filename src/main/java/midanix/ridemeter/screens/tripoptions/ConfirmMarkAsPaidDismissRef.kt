/*
 * Function object whose invocation simply calls onDismissDialog on the held view model.
 */
package midanix.ridemeter.screens.tripoptions

private class ConfirmMarkAsPaidDismissRef(
    private val viewModel: TripOptionsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.onDismissDialog()
    }
}
