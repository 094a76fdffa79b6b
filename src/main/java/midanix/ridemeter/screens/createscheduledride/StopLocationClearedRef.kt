/*
 * Function object that passes the stop index unchanged to the view model's onStopLocationCleared.
 */
package midanix.ridemeter.screens.createscheduledride

internal class StopLocationClearedRef(
    private val receiver: CreateScheduledRideViewModel
) : (Int) -> Unit {
    override operator fun invoke(index: Int) {
        receiver.onStopLocationCleared(index)
    }
}
