/*
 * Zero-argument callback forwarding each invocation to the view model's
 * onConfirmMarkAsPaidWithCash.
 */
package midanix.ridemeter.screens.tripoptions

private class MarkAsPaidWithCashConfirmRef(
    private val viewModel: TripOptionsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.onConfirmMarkAsPaidWithCash()
    }
}
