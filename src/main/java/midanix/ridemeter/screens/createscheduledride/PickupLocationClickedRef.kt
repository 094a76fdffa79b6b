/*
 * No-argument function object whose invocation calls onPickupLocationClicked on the held view
 * model, with no other work.
 */
package midanix.ridemeter.screens.createscheduledride

internal class PickupLocationClickedRef(
    private val receiver: CreateScheduledRideViewModel
) : () -> Unit {
    override operator fun invoke() {
        receiver.onPickupLocationClicked()
    }
}
