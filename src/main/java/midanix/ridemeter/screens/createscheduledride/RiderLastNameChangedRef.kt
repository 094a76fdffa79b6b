/*
 * Function object that passes the entered last name unchanged to the view model's
 * onRiderLastNameChanged.
 */
package midanix.ridemeter.screens.createscheduledride

internal class RiderLastNameChangedRef(
    private val receiver: CreateScheduledRideViewModel
) : (String) -> Unit {
    override operator fun invoke(name: String) {
        receiver.onRiderLastNameChanged(name)
    }
}
