/*
 * A no-argument function object that calls onCreateScheduledRideClicked on the view model each
 * time it is invoked.
 */
package midanix.ridemeter.screens.scheduledtab

private class CreateRideActionTwo(
    private val viewModel: ScheduledTabViewModel
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        viewModel.onCreateScheduledRideClicked()
    }
}
