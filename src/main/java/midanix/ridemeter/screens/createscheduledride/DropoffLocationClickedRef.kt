/*
 * No-argument function object whose invocation calls onDropoffLocationClicked on the held view
 * model.
 */
package midanix.ridemeter.screens.createscheduledride

internal class DropoffLocationClickedRef(
    private val receiver: CreateScheduledRideViewModel
) : () -> Unit {
    override operator fun invoke() {
        receiver.onDropoffLocationClicked()
    }
}
