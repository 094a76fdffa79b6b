/*
 * Wraps the view model's create-scheduled-ride handler as a no-argument function object.
 */
package midanix.ridemeter.screens.scheduledtab

private class CreateRideActionOne(
    private val viewModel: ScheduledTabViewModel
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        viewModel.onCreateScheduledRideClicked()
    }
}
