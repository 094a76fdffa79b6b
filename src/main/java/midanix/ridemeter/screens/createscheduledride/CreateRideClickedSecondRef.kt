/*
 * No-argument function object that also calls onCreateRideClicked on the held view model when
 * invoked.
 */
package midanix.ridemeter.screens.createscheduledride

internal class CreateRideClickedSecondRef(
    private val receiver: CreateScheduledRideViewModel
) : () -> Unit {
    override operator fun invoke() {
        receiver.onCreateRideClicked()
    }
}
