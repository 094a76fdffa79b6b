/*
 * Function object that passes the entered first name unchanged to the view model's
 * onRiderFirstNameChanged.
 */
package midanix.ridemeter.screens.createscheduledride

internal class RiderFirstNameChangedRef(
    private val receiver: CreateScheduledRideViewModel
) : (String) -> Unit {
    override operator fun invoke(name: String) {
        receiver.onRiderFirstNameChanged(name)
    }
}
