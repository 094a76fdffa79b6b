/*
 * A function object that takes a ScheduledRideUiModel and hands it to the view model's
 * onRideActionClicked, returning Unit.
 */
package midanix.ridemeter.screens.scheduledtab

private class RideActionClicked(
    private val viewModel: ScheduledTabViewModel
) : kotlin.jvm.functions.Function1<midanix.ridemeter.screens.scheduledtab.ScheduledRideUiModel, kotlin.Unit> {
    override fun invoke(ride: midanix.ridemeter.screens.scheduledtab.ScheduledRideUiModel) {
        viewModel.onRideActionClicked(ride)
    }
}
