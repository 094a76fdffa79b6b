/*
 * Function object that passes the stop index unchanged to the view model's onStopLocationClicked.
 */
package midanix.ridemeter.screens.createscheduledride

internal class StopLocationClickedRef(
    private val receiver: CreateScheduledRideViewModel
) : (Int) -> Unit {
    override operator fun invoke(index: Int) {
        receiver.onStopLocationClicked(index)
    }
}
