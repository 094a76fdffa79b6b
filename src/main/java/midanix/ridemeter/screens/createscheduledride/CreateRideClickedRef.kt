/*
 * No-argument function object whose invocation calls onCreateRideClicked on the held view model.
 */
package midanix.ridemeter.screens.createscheduledride

internal class CreateRideClickedRef(
    private val receiver: CreateScheduledRideViewModel
) : () -> Unit {
    override operator fun invoke() {
        receiver.onCreateRideClicked()
    }
}
