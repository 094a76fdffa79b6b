/*
 * Function object that passes the selected option index unchanged to the view model's
 * onRideOptionSelected.
 */
package midanix.ridemeter.screens.createscheduledride

internal class RideOptionSelectedRef(
    private val receiver: CreateScheduledRideViewModel
) : (Int) -> Unit {
    override operator fun invoke(index: Int) {
        receiver.onRideOptionSelected(index)
    }
}
