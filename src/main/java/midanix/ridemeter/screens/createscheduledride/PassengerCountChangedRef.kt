/*
 * Function object that passes the given passenger count unchanged to the view model's
 * onPassengerCountChanged.
 */
package midanix.ridemeter.screens.createscheduledride

internal class PassengerCountChangedRef(
    private val receiver: CreateScheduledRideViewModel
) : (Int) -> Unit {
    override operator fun invoke(count: Int) {
        receiver.onPassengerCountChanged(count)
    }
}
