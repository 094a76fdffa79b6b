/*
 * Function object that passes the entered email string unchanged to the view model's
 * onRiderEmailChanged.
 */
package midanix.ridemeter.screens.createscheduledride

internal class RiderEmailChangedRef(
    private val receiver: CreateScheduledRideViewModel
) : (String) -> Unit {
    override operator fun invoke(email: String) {
        receiver.onRiderEmailChanged(email)
    }
}
